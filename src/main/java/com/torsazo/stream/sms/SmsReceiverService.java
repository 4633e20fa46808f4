package com.torsazo.stream.sms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import companion.misc.MessageStatusUpdater;
import companion.misc.ReceivedMessage;
import companion.misc.SmsUtils;

/**
 * Processes incoming messages or those announced via WAP push, tracks the status of
 * sent messages and sends quick replies.
 */
public class SmsReceiverService extends IntentService {

    public static final String TAG = SmsReceiverService.class.getSimpleName();

    /**
     * The application context is used for sending replies and saving messages.
     */
    private Context context;
    /**
     * Set by onStartCommand on the main thread, while onHandleIntent runs later on the worker
     * thread. It therefore reflects the most recent start, not necessarily the intent being
     * handled.
     */
    private boolean redelivering = false;
    private int resultCode;


    public SmsReceiverService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        redelivering = false;
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            redelivering = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Reset for each intent. The result extra defaults to 0 when absent.
        resultCode = 0;
        // A missing or redelivered intent is not processed
        if (intent != null && !redelivering) {
            resultCode = intent.getIntExtra("result", 0);
            String action = intent.getAction();
            String type = intent.getType();

            if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                handleSmsReceived(intent);

            } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)
                    && "application/vnd.wap.mms-message".equals(type)) {
                handleWapPush(intent);

            } else if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                handleSendComplete(intent);
            } else if ("torsazo.action.SMS_REPLY".equals(action)) {
                CharSequence reply = getReplyText(intent);
                // The reply is only sent when the intent carries the destination number
                // and a non-empty text.
                if (intent.hasExtra("torsazo.number") && !TextUtils.isEmpty(reply)) {
                    long id = intent.getLongExtra("torsazo.id", 0);
                    String peer = intent.getStringExtra("torsazo.number");
                    // From KitKat on, the message id is passed along with the reply.
                    if (SmsUtils.isAtLeastKitKat()) {
                        SmsUtils.sendReply(context, peer, reply.toString(), id);
                    } else {
                        SmsUtils.sendReply(context, peer, reply.toString());
                    }
                }
            }
        }
        // Runs for every intent, including null, redelivered and unmatched ones, so the wakeful
        // start is always completed.
        SmsReceiver.completeWakefulIntent(intent);
    }

    private CharSequence getReplyText(Intent intent) {
        CharSequence reply = null;
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // Null when the intent carries no RemoteInput results, so such a reply is not sent.
            reply = remoteInput.getCharSequence("extra_voice_reply");
        }
        return reply;
    }

    /**
     * Reads the messages carried by an incoming SMS intent and processes them.
     *
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleSmsReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        // Stays null when parsing throws, and the message is then dropped.
        SmsMessage[] messages = null;
        if (extras != null) {
            try {
                if (SmsUtils.isAtLeastKitKat()) {
                    messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                } else {
                    messages = SmsUtils.getMessagesFromIntentLegacy(intent);
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception when getMessagesFromIntent.", e);
            }
            if (messages != null) {
                ReceivedMessage message = new ReceivedMessage(context, messages,
                        System.currentTimeMillis());
                processMessage(message);
            }
        }
    }

    /**
     * Processes a message announced via WAP push once it can be read.
     *
     * @param intent
     */
    private void handleWapPush(Intent intent) {
        ReceivedMessage message = null;
        int retry = 0;

        // poll up to 8 times, one second apart, until a pending message can be read
        while (message == null && retry < 8) {
            message = SmsUtils.pollPendingMessage(context);
            if (message != null) {
                processMessage(message);
            } else {
                retry++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * This method will either send the info about a sent message to the
     * wireless messaging app in use or it will update the message status itself if the
     * previously mentioned app is not available.
     *
     * @param intent parameters for the sent message (must have status, once
     *   it's completed)
     */
    private void handleSendComplete(Intent intent) {
        PackageManager pm = getPackageManager();
        // Same object as intent, so setClassName also retargets intent; its data URI is kept.
        Intent mmsIntent = intent;
        mmsIntent.setClassName("com.android.mms",
                "com.android.mms.transaction.SmsReceiver");
        boolean foundMmsApp = false;
        List<ResolveInfo> list = pm.queryBroadcastReceivers(mmsIntent, 0);
        // Forwarded only when the messaging receiver exists and the ConversationComposer activity
        // does not. Otherwise the status is written here.
        if (list.size() > 0) {
            foundMmsApp = true;
            Intent searchIntent = new Intent();
            searchIntent.setClassName("com.android.mms",
                    "com.android.mms.ui.ConversationComposer");
            list = pm.queryIntentActivities(searchIntent, 0);
            if (list.size() > 0) {
                // not forwarded when the ConversationComposer activity is present
                foundMmsApp = false;
            }
        }

        if (!foundMmsApp) {
            // Update the message status
            Uri uri = intent.getData();
            // OK, radio off or no service, and any other failure each map to their own status
            // value for MessageStatusUpdater.
            if (resultCode == Activity.RESULT_OK) {
                MessageStatusUpdater.updateStatus(this, uri, 2);
            } else if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF
                    || resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                MessageStatusUpdater.updateStatus(this, uri, 6);
            } else {
                MessageStatusUpdater.updateStatus(this, uri, 5);
            }
        }

        if (resultCode == Activity.RESULT_OK || resultCode == SmsManager.RESULT_ERROR_RADIO_OFF
                || resultCode != SmsManager.RESULT_ERROR_NO_SERVICE) {
        }
        if (foundMmsApp) {
            try {
                Log.v(TAG, "SMSReceiver: Broadcasting send complete to system messaging app");
                PendingIntent pmi = PendingIntent.getBroadcast(this, 0,
                        mmsIntent, 0);
                // The original result code is passed on to the messaging app.
                pmi.send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void processMessage(ReceivedMessage message) {
    	// Saved only if it is not a class 0 message, not restricted, and not both from the
    	// unknown-name address with an empty body.
    	if (   !(message.hasMessageClass() && message.getMessageClass() == SmsMessage.MessageClass.CLASS_0)
                && !message.isRestricted() && (!context.getString(android.R.string.unknownName)
                        .equals(message.getAddress()) || !"".equals(message.getBody()))) {
            SmsUtils.saveMessage(context, message);
        }
    }
    
}
