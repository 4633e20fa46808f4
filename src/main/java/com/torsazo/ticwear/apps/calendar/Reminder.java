package com.torsazo.ticwear.apps.calendar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reminder of a CalendarEventModel; its type is the reminder method.
 */
public class Reminder implements Parcelable {
    public int type;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        public Reminder createFromParcel(Parcel source) {
            Reminder reminder = new Reminder();
            reminder.type = source.readInt();
            return reminder;
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
