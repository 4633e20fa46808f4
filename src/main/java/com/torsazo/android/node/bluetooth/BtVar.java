package com.torsazo.android.node.bluetooth;

import java.util.UUID;

/**
 * Names shared by the Bluetooth transports: the log tag, the kinds of RFCOMM socket, and the
 * service UUID that the watch listens on and the phone connects to.
 */
public class BtVar {
    public static final String TAG = "BtChannel";

    /** The watch's RFCOMM service record. */
    public static final UUID SERVICE_UUID = UUID.fromString("3f6b1e52-8c4d-4a7e-9b21-5d0c7a9e4f13");

    public enum BtSocketType {
        SECURE_ANDROID_SERVER,
        SECURE_IOS_SERVER,
        SECURE_IOS_CLIENT
    }
}
