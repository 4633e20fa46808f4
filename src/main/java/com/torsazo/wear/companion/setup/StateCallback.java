package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the activity hosting the pairing flow; the scan and connect pages report to it.
 */
public interface StateCallback {
    void pairDevice(BluetoothDevice device);

    void btDisable();

    void setDeviceName(String name);

    void pairSuccess();

    void pairFail(BluetoothDevice device);
}
