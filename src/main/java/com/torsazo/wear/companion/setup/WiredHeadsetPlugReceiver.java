package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.TorsazoClient;

import companion.misc.DataMapRequest;
import companion.misc.Logger3;
import companion.misc.SettingsStore;

/**
 * Takes the system's wired-headset plug broadcast (ACTION_HEADSET_PLUG, registered by
 * CompanionApplication) and updates the watch's headset item
 * /incomingcall/incoming_call/headset_state {btHeadsetState, wiredHeadsetState}, each 1 for on and
 * 0 for off, as DataLayerListenerService.sendHeadsetState puts it.
 */
public class WiredHeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "WiredHeadsetPlug";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        int wiredHeadsetState = intent.getIntExtra("state", 0) == 1 ? 1 : 0;
        int btHeadsetState = 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED) {
                btHeadsetState = 1;
            }
        } catch (SecurityException e) {
            Logger3.warn(TAG, "no Bluetooth access: %s", e.toString());
        }
        Logger3.info(TAG, "btHeadsetState=%d wiredHeadsetState=%d", btHeadsetState, wiredHeadsetState);
        DataMapRequest request = DataMapRequest.create("/incomingcall/incoming_call/headset_state");
        request.prepare();
        request.getDataMap().putInt("btHeadsetState", btHeadsetState);
        request.getDataMap().putInt("wiredHeadsetState", wiredHeadsetState);
        try {
            SettingsStore.DATA_API.putDataItem(TorsazoClient.getInstance(), request.asRequest());
        } catch (RuntimeException e) {
            // No client yet (TorsazoClient.init has not run in this process).
            Logger3.warn(TAG, "headset state not sent: %s", e.toString());
        }
    }
}
