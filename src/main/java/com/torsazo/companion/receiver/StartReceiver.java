/*
 * Sends each system broadcast to a phone-to-watch upkeep task chosen by its action. Time, time
 * zone, locale and a custom sync action push the time to the watch. Boot completion starts the ADB
 * hub service if AdbSettings has it enabled. Bluetooth state changes update the Bluetooth
 * notification. Removal of either Wear companion package starts CheckAwService. Any other action
 * is ignored.
 */
package com.torsazo.companion.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.stream.StreamManagerReceiver;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import companion.misc.AdbSettings;
import companion.misc.BluetoothNotifier;
import companion.misc.LogManager2;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogManager2.info("StartReceiver", "onReceive " + intent);
        String action = intent.getAction();
        if (isTimeChangeAction(action)) {
            StreamManagerReceiver.syncTimeToWear(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            startAdbHubIfEnabled(context);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Bluetooth turned off clears the notification. Bluetooth turned on shows state 0 when
            // the transmission client is not connected and state 1 when it is.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothNotifier.cancelNotification();
            } else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (!TransmitionClient.getInstance().isConnected()) {
                    BluetoothNotifier.showNotification(0, null);
                } else {
                    BluetoothNotifier.showNotification(1, null);
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // The removed package's name is the scheme-specific part of the data URI.
            String packageName = intent.getData().getSchemeSpecificPart();
            if ("com.google.android.wearable.app.cn".equals(packageName)
                    || "com.google.android.wearable.app".equals(packageName)) {
                CheckAwService.start(context);
            }
        }
    }

     /**
      * Locale changes are grouped with the time actions, so a locale change also syncs the time to
      * the watch.
      */
     private boolean isTimeChangeAction(String action) {
         return Intent.ACTION_TIME_CHANGED.equals(action)
                 || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                 || Intent.ACTION_LOCALE_CHANGED.equals(action)
                 || "com.torsazo.ticwear.action.SYNC_TIME".equals(action);
     }

    private void startAdbHubIfEnabled(Context context) {
        // When the setting is off, nothing is started at boot.
        if (AdbSettings.isEnabled(context)) {
            Intent adbHubIntent = new Intent(context, AdbHubService.class);
            context.startService(adbHubIntent);
        }
    }

}
