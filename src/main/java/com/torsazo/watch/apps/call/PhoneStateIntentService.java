/*
 * Turns phone-state changes into messages for the watch. onHandleIntent runs each intent in turn
 * on the IntentService worker thread and drops any state equal to the previous one. A first
 * ringing state sends the caller's number and contact name, then after a pause a follow-up
 * carrying the contact photo. Any other new state clears the ringing flag and sends an end-call
 * message. Idle also restores the ringer mode and, after a delay, the ring volume saved in
 * RingerState.
 */
package com.torsazo.watch.apps.call;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.wear.contacts.ContactInfo;
import com.torsazo.wear.util.ImageUtils;

import companion.misc.AppPrefs;
import companion.misc.ContactRecord;
import companion.misc.ContactRepository;
import companion.misc.LogManager2;
import companion.misc.RingerState;
import companion.misc.SettingsStore;

public class PhoneStateIntentService extends IntentService {

    private final String logTag = "PhoneStateIntentService";
    /**
     * Starts empty, so the first non-empty state received is never treated as a repeat. Being
     * static, it is shared by every instance of the service in the process.
     */
    private static String previousState = "";
    /**
     * True between a ringing state and the next different state. A second ringing state in that
     * window is only logged.
     */
    private static boolean ringing = false;
    private final String incomingSource = "incoming";
    private final String startCallCommand = "start_call";
    private final String updateCallCommand = "update_call";
    private final int restoreDelayMs = 4000;
    /**
     * Bound to the looper of the thread that constructs the service. The delayed volume restore is
     * posted here and does not run on the worker thread.
     */
    private Handler handler = new Handler();

    public PhoneStateIntentService() {
        super("PhoneStateIntentService");
    }

    private void handleRinging(String incomingNumber) {
        String callerName = null;
        int photoId = 0;
        // A number with no matching contact leaves the name null and the photo id 0, so only the
        // first message is sent.
        ContactRecord contactRecord =
                ContactRepository.getInstance().findContact(incomingNumber);
        if (contactRecord != null) {
            callerName = contactRecord.name;
            photoId = contactRecord.photoId;
        }
        // 先发送不带头像的消息
        sendCallInfo(startCallCommand, incomingNumber, callerName, null);
        try {
            // Blocks the worker thread for 1.5 seconds, so later phone-state intents queue behind
            // it. The photo message therefore follows the first message by at least that gap.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 后发送photo的消息
        if (photoId > 0) {
            Bitmap photo = ContactRepository.getInstance().loadPhoto(photoId);
            if (photo != null) {
                sendCallInfo(updateCallCommand, incomingNumber, callerName, ImageUtils
                        .compressForWatchHead(photo));
            }
        }
    }

    @SuppressLint("Recycle")
    private void sendCallInfo(String commond, String incomingNumber, String callerName, Bitmap
            photo) {
        LogManager2.logMessage(logTag, "commond = " + commond);
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setCommand(commond);
        contactInfo.setNumber(incomingNumber);
        contactInfo.setName(callerName);
        contactInfo.setBitmap(photo);
        contactInfo.setTimestamp(System.currentTimeMillis());
        // transform to byte array
        Parcel parcel = Parcel.obtain();
        contactInfo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The bytes are the raw Parcel layout written by ContactInfo.writeToParcel, so their
        // format follows that method's field order. marshall returns a copy, which is why the
        // parcel can be recycled next.
        byte[] serializedContactInfo = parcel.marshall();
        parcel.recycle();

        // send incoming call request data to watch
        long wearVersion = AppPrefs.getWatchVersion();
        if (LogManager2.isDebugEnabled()) {
            LogManager2.logMessage(logTag, "wear version number ==  " + wearVersion);
            LogManager2.logMessage(logTag, "wear version is  " + AppPrefs.getWearVersion());
        }

        // Version 0 is treated as unknown and takes the newer ringing path. For example, 14012
        // uses the old path and 14013 uses the new one.
        if (wearVersion != 0 && wearVersion <= 14012) {
            LogManager2.logMessage(logTag, "version is lower than 14012, send old message path");
            // 版本低于14012都走之前的路径
            SettingsStore.sender.send(TorsazoClient.getInstance(getApplicationContext()),
                    incomingSource, "/incomingcall/incoming_call", serializedContactInfo);
        } else {
            SettingsStore.sender.send(TorsazoClient.getInstance(getApplicationContext()),
                    incomingSource, "/incomingcall/incoming_call/ringing",
                    serializedContactInfo);
        }
    }

    /**
     * Called for every new non-ringing state, including off-hook when a call is answered, and not
     * only for idle.
     */
    private void sendEndCall() {
        byte[] endCallerInfo = {(byte) 0xFF};
        LogManager2.logMessage(logTag, "endCallerInfo ");
        // send incoming call request data to watch
        SettingsStore.sender.send(TorsazoClient.getInstance(getApplicationContext()), incomingSource,
                "/incomingcall/incoming_call/reject_call_action", endCallerInfo);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String state = workIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
        LogManager2.logMessage(logTag, "state=" + state);
        // A repeated state returns before any flag changes, so duplicate broadcasts resend
        // nothing.
        if (previousState.equals(state)) {
            LogManager2.logMessage(logTag, "current state is same as previous state, state=" + state);
            return;
        }
        previousState = state;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (ringing) {
                LogManager2.logMessage(logTag, "There is already a ringing call now!");
            } else {
                ringing = true;
                //发送ringing状态的命令
                String incomingNumber = workIntent.getStringExtra(TelephonyManager
                        .EXTRA_INCOMING_NUMBER);
                this.handleRinging(incomingNumber);
            }
            return;
        }

        // Any new state other than ringing, such as off-hook or idle, ends the ringing phase.
        ringing = false;
        sendEndCall();

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // The flag is cleared before restoring, so a later idle does not apply the saved
            // values a second time.
            if (RingerState.restoreRequired) {
                RingerState.restoreRequired = false;
                final AudioManager audioManager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(RingerState.savedRingerMode);
                // After 4000 ms the ring volume is checked and written only if it still differs
                // from the saved value. The 0 flags argument shows no volume UI.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same value as AudioManager.STREAM_RING.
                        int STREAM_RING = 2;
                        if (audioManager.getStreamVolume(STREAM_RING) != RingerState.savedVolume) {
                            audioManager.setStreamVolume(STREAM_RING, RingerState.savedVolume, 0);
                        }
                    }
                }, restoreDelayMs);
            }
        }
    }
}
