/*
 * Responds to every received broadcast by sending a new broadcast with the action
 * wear.timechange.posted, ignoring the incoming intent's contents.
 */
package com.torsazo.watch.timesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SettingsChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("wear.timechange.posted"));
    }
}
