/*
 * Holds one calendar event read from an Android calendar cursor and carries it between components
 * as a Parcelable. buildEventsFromCursor walks a cursor and calls generateEventFromCursor for each
 * row, which reads columns by fixed position rather than by name. The caller's cursor must
 * therefore have its columns in the order those positions expect. writeToParcel and readFromParcel
 * must keep the same field order, and equality and hashing depend only on the event id.
 */
package com.torsazo.ticwear.apps.calendar;

import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.wear.util.ParcelableUtils;

import java.io.Serializable;
import java.util.List;

public class CalEvent implements Parcelable, Serializable {
    final static String TAG = "CalendarInstance";

    /**
     * Column names from the Android calendar provider's Events table, usable as a query
     * projection; generateEventFromCursor reads by position and does not look these names up.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            "_id",
            "calendar_id",
            "organizer",
            "title",
            "eventLocation",
            "description",
            "eventColor",
            "dtstart",
            "dtend",
            "eventTimezone",
            "eventEndTimezone",
            "duration",
            "allDay",
            "rrule",
            "rdate",
            "exdate",
            "exrule",
            "original_id",
            "original_sync_id",
            "originalInstanceTime",
            "originalAllDay",
            "accessLevel",
            "availability",
            "guestsCanModify",
            "guestsCanSeeGuests",
            "guestsCanInviteOthers",
            "customAppPackage",
            "customAppUri",
            "uid2445",
            "eventStatus",
            "lastSynced",
            "lastDate",
            "isOrganizer",
    };

    public static final int JELLY_BEAN = 16;

    public long id;
    public int color;
    public String title;
    public String location;
    public String desc;
    public boolean allday;
    public String organizer;
    public long dtstart;
    public long dtend;
    public boolean hasalarm;
    public String rrule;
    public String rdate;
    public String syncId;

    public String originalId;
    public String originalSyncId;
    public String originalInstanceTime;
    public String originalAllDay;
    public boolean guestCanModify;
    public boolean guestCanInviteOthers;
    public boolean guestCanSeeOthers;
    public boolean isRepeat;
    public String timezone;

    static {
        if (Build.VERSION.SDK_INT >= JELLY_BEAN) {
        }
    }

    /**
     * Appends one CalEvent per cursor row to events without clearing the list first; a null list
     * or cursor is logged and ignored, and an empty cursor adds nothing.
     */
    public static void buildEventsFromCursor(List<CalEvent> events, Cursor cursor) {
        if (cursor == null || events == null) {
            Log.e(TAG, "buildEventsFromCursor: null cursor or null events list!");
            return;
        }

        final int count = cursor.getCount();
        if (count == 0) return;

        // Rewinds to before the first row so the loop covers every row even if the caller already
        // moved the cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            CalEvent event = generateEventFromCursor(cursor);
            events.add(event);
        }
    }

    /**
     * The caller must have positioned the cursor on a row, since every value is read from the
     * current row.
     */
    public static CalEvent generateEventFromCursor(Cursor c) {
        CalEvent event = new CalEvent();
        event.id = c.getLong(4);
        event.title = c.getString(0);
        event.location = c.getString(1);
        event.desc = c.getString(10);
        event.allday = c.getInt(2) != 0;
        event.organizer = c.getString(19);
        event.guestCanModify = c.getInt(17) != 0;

        // TextUtils.isEmpty treats null as empty, so a null title column becomes "" and title is
        // never null afterwards.
        event.title = TextUtils.isEmpty(event.title) ? "" : event.title;

        // A NULL color column leaves color at its default of 0.
        if (!c.isNull(3))
            event.color = c.getInt(3);

        event.dtstart = c.getLong(6);
        event.dtend = c.getLong(7);
        event.hasalarm = c.getInt(5) != 0;
        String rrule = c.getString(8);
        String rdate = c.getString(9);
        // The rrule and rdate strings only decide isRepeat, which is true when either is
        // non-empty; a null rrule with a non-empty rdate still gives true. The event's own rrule
        // and rdate fields are not set here and stay null.
        event.isRepeat = !TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate);

        event.originalId = c.getString(12);
        event.syncId = c.getString(11);
        event.originalSyncId = c.getString(13);
        event.originalInstanceTime = c.getString(14);
        event.originalAllDay = c.getString(15);
        // This reassigns guestCanModify from column 16, so the value taken from column 17 earlier
        // does not survive; these three flags are true only for exactly 1, unlike the != 0 tests
        // above.
        event.guestCanModify = (c.getInt(16) == 1);
        event.guestCanInviteOthers = (c.getInt(17) == 1);
        event.guestCanSeeOthers = (c.getInt(18) == 1);
        event.timezone = c.getString(20);

        return event;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes every field in a fixed order that readFromParcel reads back one for one; adding,
     * removing or reordering a field needs the same change on both sides, or every later field is
     * read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(color);
        ParcelableUtils.writeString(dest, title);
        ParcelableUtils.writeString(dest, location);
        ParcelableUtils.writeString(dest, desc);
        ParcelableUtils.writeBool(dest, allday);
        dest.writeLong(dtstart);
        dest.writeLong(dtend);
        ParcelableUtils.writeString(dest, rrule);
        ParcelableUtils.writeBool(dest, hasalarm);
        ParcelableUtils.writeString(dest, rdate);
        ParcelableUtils.writeString(dest, syncId);
        ParcelableUtils.writeString(dest, originalId);
        ParcelableUtils.writeString(dest, originalSyncId);
        ParcelableUtils.writeString(dest, originalInstanceTime);
        ParcelableUtils.writeString(dest, originalAllDay);
        ParcelableUtils.writeBool(dest, guestCanModify);
        ParcelableUtils.writeBool(dest, guestCanInviteOthers);
        ParcelableUtils.writeBool(dest, guestCanSeeOthers);
        ParcelableUtils.writeString(dest, organizer);
        ParcelableUtils.writeBool(dest, isRepeat);
        ParcelableUtils.writeString(dest, timezone);

    }

    public static final Creator<CalEvent> CREATOR = new Creator<CalEvent>() {
        public CalEvent createFromParcel(Parcel source) {
            final CalEvent calEvent = new CalEvent();
            calEvent.readFromParcel(source);
            return calEvent;
        }

        public CalEvent[] newArray(int size) {
            return new CalEvent[size];
        }
    };


    private void readFromParcel(Parcel in) {
        id = in.readLong();
        color = in.readInt();
        title = in.readString();
        location = in.readString();
        desc = in.readString();
        allday = ParcelableUtils.readBool(in);
        dtstart = in.readLong();
        dtend = in.readLong();
        rrule = in.readString();
        hasalarm = ParcelableUtils.readBool(in);
        rdate = in.readString();
        syncId = in.readString();
        originalId = in.readString();
        originalSyncId =in.readString();
        originalInstanceTime = in.readString();
        originalAllDay = in.readString();
        guestCanModify = ParcelableUtils.readBool(in);
        guestCanInviteOthers = ParcelableUtils.readBool(in);
        guestCanSeeOthers = ParcelableUtils.readBool(in);
        organizer = in.readString();
        isRepeat = ParcelableUtils.readBool(in);
        timezone = in.readString();
    }

    /**
     * Two events are equal when they share an id; otherwise it falls back to Object.equals, which
     * is reference identity, and a null argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return super.equals(o);
        }

        if (this == o) {
            return true;
        }

        if (!(o instanceof CalEvent)) {
            return super.equals(o);
        }

        CalEvent e = (CalEvent) o;

        return e.id == id ? true : super.equals(o);
    }

    /**
     * Folds the 64-bit id into an int the same way Long.hashCode does, so equal ids give equal
     * hashes; id 5 gives 5, and id 2^32 gives 2^32 ^ 1, which truncates to 1.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
