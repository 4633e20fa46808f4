package com.torsazo.wear.info;

import android.content.Context;

import com.torsazo.wear.util.DeviceIdUtil;

/**
 * Facts about this device in its watch role.
 */
public class SharedWearInfoHelper {

    /**
     * The watch's device id; "illegal_device_id" while Bluetooth reports no address yet.
     */
    public static String getWearDeviceId(Context context) {
        return DeviceIdUtil.getWatchDeviceId(context);
    }
}
