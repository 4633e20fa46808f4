package com.torsazo.android.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client's location request as it crosses the binder: getPriority() is the priority (100 high
 * accuracy, 102 balanced, 104 low power, 105 no power), getInterval() the interval in milliseconds.
 */
public class LocationRequestInternal implements Parcelable {
    public static final Creator<LocationRequestInternal> CREATOR = new Creator<LocationRequestInternal>() {
        @Override
        public LocationRequestInternal createFromParcel(Parcel source) {
            return new LocationRequestInternal(source.readInt(), source.readLong());
        }

        @Override
        public LocationRequestInternal[] newArray(int size) {
            return new LocationRequestInternal[size];
        }
    };

    private final int priority;
    private final long interval;

    public LocationRequestInternal(int priority, long interval) {
        this.priority = priority;
        this.interval = interval;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeLong(interval);
    }
}
