package com.torsazo.wear.companion.setup;

import android.os.Message;

/**
 * Receives the bond results that ConnectDeviceFragment's handler delivers.
 */
public interface OnPairListener {
    void onPair(Message msg);
}
