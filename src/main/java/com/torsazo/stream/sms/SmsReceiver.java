package com.torsazo.stream.sms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.torsazo.companion.NotificationDataSetting;

/**
 * Hands incoming SMS, MMS pushes, send results and replies to SmsReceiverService, holding a wake
 * lock until it is done. The broadcast's result code goes along as the extra "result".
 * Enabled only while the SMS switch is on (SmsSettings), and acts only then.
 */
public class SmsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The switch may also be turned off from the watch, which leaves this receiver enabled.
        if (!NotificationDataSetting.getIsSms(context)) {
            return;
        }
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra("result", getResultCode());
        startWakefulService(context, intent);
    }
}
