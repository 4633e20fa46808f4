/*
 * Stores the name and address of the device being paired in a private SharedPreferences file, and
 * rebuilds a BluetoothDevice from the saved address on request.
 */
package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Record and obtain the bluetooth device information currently pairing.
 */
public class DevicePref {
    private static final String PREF_NAME = "pair_device";

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDR = "addr";


    private static final String DEF_EMPTY = "";

    private final Context mContext;

    private SharedPreferences mPref = null;

    public DevicePref(Context context) {
        mContext = context;
        getPref();
    }

    /**
     * Opened lazily and cached; the constructor calls it so later reads and writes reuse the same
     * instance.
     */
    private final SharedPreferences getPref() {
        if (mPref == null) {
            mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return mPref;
    }

    public void saveDevice(BluetoothDevice device) {
        SharedPreferences.Editor editor = getPref().edit();
        // A device with no name is stored with the empty string.
        editor.putString(KEY_NAME, device.getName() == null ? DEF_EMPTY : device.getName());
        editor.putString(KEY_ADDR, device.getAddress());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public String getAddress() {
        return getPref().getString(KEY_ADDR, DEF_EMPTY);
    }

    /**
     * Returns null when no address has been saved.
     */
    public BluetoothDevice getDevice() {
        return TextUtils.isEmpty(getAddress()) ? null :
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress());
    }

}
