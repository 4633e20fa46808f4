package com.torsazo.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** The configured link to the watch: its name and Bluetooth address, sync flag, role, BT on/off. */
public class ConnectionConfiguration implements Parcelable {

    public static final Parcelable.Creator<ConnectionConfiguration> CREATOR =
            new Parcelable.Creator<ConnectionConfiguration>() {
                @Override
                public ConnectionConfiguration createFromParcel(Parcel in) {
                    return new ConnectionConfiguration(in.readString(), in.readString(), in.readInt(),
                            in.readInt(), in.readInt() != 0);
                }

                @Override
                public ConnectionConfiguration[] newArray(int size) {
                    return new ConnectionConfiguration[size];
                }
            };

    private final String name;
    private final String address;
    private final int syncFlag;
    private final int role;
    private final boolean btEnabled;

    public ConnectionConfiguration(String name, String address, int syncFlag, int role, boolean btEnabled) {
        this.name = name;
        this.address = address;
        this.syncFlag = syncFlag;
        this.role = role;
        this.btEnabled = btEnabled;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getSyncFlag() {
        return syncFlag;
    }

    public int getRole() {
        return role;
    }

    public boolean isBtEnabled() {
        return btEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(syncFlag);
        dest.writeInt(role);
        dest.writeInt(btEnabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ConnectionConfiguration[name=" + name + ", address=" + address + ", syncFlag=" + syncFlag
                + ", role=" + role + ", btEnabled=" + btEnabled + "]";
    }
}
