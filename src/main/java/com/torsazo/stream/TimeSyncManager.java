package com.torsazo.stream;

import android.content.Context;

/**
 * Keeps the watch's clock in step with the phone's: a watch that connects gets the phone's time,
 * zone and 24-hour setting at once (later changes reach it through StartReceiver).
 */
public class TimeSyncManager {

    public static void onPeerConnected(Context context) {
        StreamManagerReceiver.syncTimeToWear(context);
    }

    /** The connect only sends one message, so a disconnect leaves nothing running to stop. */
    public static void onPeerDisconnected(Context context) {
    }
}
