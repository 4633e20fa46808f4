/*
 * Pairs an Event with its list of Reminders and carries both as a Parcelable, writing and reading
 * the two values through ParcelableUtils in the same order.
 */
package com.torsazo.ticwear.apps.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.wear.util.ParcelableUtils;

import java.util.ArrayList;

public class CalendarEventModel implements Parcelable {
    public Event event;

    public ArrayList<Reminder> reminders;

    public CalendarEventModel(Event evt) {
        event = evt;
    }

    /**
     * Returns a new one-element list holding a Reminder with type 5; the list is not stored in
     * reminders.
     */
    public ArrayList<Reminder> createDefaultReminders() {
        ArrayList<Reminder> rets = new ArrayList<Reminder>();
        Reminder reminder = new Reminder();
        reminder.type = 5;
        rets.add(reminder);
        return rets;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        ParcelableUtils.writeValue(dest, event);
        ParcelableUtils.writeValue(dest, reminders);
    }

    public static final Creator<CalendarEventModel> CREATOR = new Creator<CalendarEventModel>() {
        public CalendarEventModel createFromParcel(Parcel source) {
            final CalendarEventModel calendarEventModel = new CalendarEventModel(null);
            calendarEventModel.readFromParcel(source);
            return calendarEventModel;
        }

        public CalendarEventModel[] newArray(int size) {
            return new CalendarEventModel[size];
        }
    };

    protected void readFromParcel(Parcel in) {
        // Values come back in write order, event first; the cast fails with ClassCastException if
        // the stored value has another class, and the reminder list's element type is not checked
        // here.
        event = (Event) ParcelableUtils.readValue(in);
        reminders = (ArrayList<Reminder>) ParcelableUtils.readValue(in);
    }

}
