/*
 * Listens for phone-state broadcasts and forwards each one that carries a state to
 * PhoneStateIntentService, passing all of its extras. Two static fields keep state across
 * broadcasts. outgoingCall is set by a new outgoing call and cleared only when an idle state
 * arrives, and lastState records the most recent state. While an outgoing call is flagged,
 * broadcasts are dropped for watches that report a nonzero version below 44000.
 */
package com.torsazo.watch.apps.call;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import companion.misc.AppPrefs;
import companion.misc.LogManager2;

/**
 * 处理手机了状态
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static so it persists across onReceive calls. It is set for the outgoing-call action and
     * cleared below only on idle.
     */
    public static boolean outgoingCall = false;
    public static String lastState;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) return;

        LogManager2.logMessage("PhoneStateReceiver", "receive intent,action=" + intent.getAction
                ());

        // Outgoing call ..
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            outgoingCall = true;
        }
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (incomingNumber == null) {
            incomingNumber = "";
        }

        // Incoming call ....
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Intents without a state stop here, after the outgoing flag may already have been set
        // above.
        if (TextUtils.isEmpty(state)) return;

        LogManager2.logMessage("PhoneStateReceiver", "state=" + state + " number=" + incomingNumber);
        lastState = state;

        if (outgoingCall) {
            LogManager2.logMessage("PhoneStateReceiver", "has outgoing call now");
            // 呼出状态只在电话状态变为Idle时才清除
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
                outgoingCall = false;

            // 手表版本低时不再继续执行
            long wearVersion = AppPrefs.getWatchVersion();
            LogManager2.logMessage("PhoneStateReceiver", "current watch version number is " +
                    wearVersion);
            // A version of 0 is not filtered; only known versions from 1 to 43999 stop forwarding.
            // This also drops the idle broadcast that has just cleared the flag.
            if (wearVersion != 0 && wearVersion < 44000) return;
        }

        // The audio mode reset on idle is skipped whenever the early return above fires, just like
        // forwarding.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioMgr.setMode(AudioManager.MODE_NORMAL);
        }

        Intent i = new Intent(context, PhoneStateIntentService.class);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Copies every extra, so the service sees the same state and incoming-number keys as
            // the broadcast.
            i.putExtras(extras);
        }
        context.startService(i);

    }
}
