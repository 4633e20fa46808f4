/*
 * Carries a device type between components as a Parcelable. The type is written as its enum name
 * and rebuilt with valueOf when read back.
 */
package com.torsazo.android.push.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.android.push.PushApi;

public class PushConfig implements Parcelable {
    private PushApi.DeviceType deviceType;

    public PushConfig(PushApi.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    protected PushConfig(Parcel in) {
        // Reads the single string that writeToParcel writes. A name that is not a DeviceType
        // constant throws here.
        this.deviceType = PushApi.DeviceType.valueOf(in.readString());
    }

    /**
     * The Creator is declared raw, and its two typed helper methods supply the PushConfig instance
     * and array.
     */
    public static final Parcelable.Creator<PushConfig> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public PushConfig parseParcel(Parcel parcel) {
            return new PushConfig(parcel);
        }

        public PushConfig[] createArray(int size) {
            return new PushConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null device type throws here, because name() is called on it.
        dest.writeString(this.deviceType.name());
    }

    public PushApi.DeviceType getDeviceType() {
        return deviceType;
    }
}
