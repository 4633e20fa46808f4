package com.torsazo.wear.util;

import android.os.Parcel;

/**
 * Parcel helpers of the calendar records: strings as Parcel.writeString writes them (read back with
 * readString), booleans as the int 1 or 0, and values through Parcel's writeValue/readValue with
 * the app's class loader, so the app's own Parcelables are found again.
 */
public class ParcelableUtils {

    public static void writeString(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static void writeBool(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBool(Parcel in) {
        return in.readInt() != 0;
    }

    public static void writeValue(Parcel dest, Object value) {
        dest.writeValue(value);
    }

    public static Object readValue(Parcel in) {
        return in.readValue(ParcelableUtils.class.getClassLoader());
    }
}
