package com.torsazo.ticwear.apps.calendar;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The calendar event as CalendarEventModel and Result carry it: the fields and parcel of CalEvent
 * (fastjson writes its public fields), with a CREATOR of its own, so that a parcel read back gives
 * an Event.
 */
public class Event extends CalEvent {

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return copyOf(CalEvent.CREATOR.createFromParcel(source));
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /** An Event with every instance field of the given record. */
    static Event copyOf(CalEvent source) {
        Event event = new Event();
        try {
            for (Field field : CalEvent.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(event, field.get(source));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return event;
    }
}
