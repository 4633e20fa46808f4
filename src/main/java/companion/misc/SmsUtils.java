package companion.misc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsMessage;

import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.stream.sms.SmsReceiverService;

/**
 * Incoming SMS and MMS: reading, the app's own notification with its reply action, and replies.
 */
public class SmsUtils {

    private static final String CHANNEL_ID = "sms";
    /** One notification per sender: the sender's address is the tag. */
    private static final int NOTIFICATION_ID = 0x534d53;
    private static final String PREFS = "sms_utils";
    private static final String LAST_MMS_ID = "last_mms_id";

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The state of the SMS switch in the notification settings. */
    public static boolean isSmsReplyEnabled() {
        return NotificationDataSetting.getIsSms(AppContext.getContext());
    }

    public static void sendReply(Context context, String number, String text) {
        SmsHelper.sendSms(context, number, text);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(number, NOTIFICATION_ID);
    }

    /** Sends the reply and marks the message it answers (id in the SMS inbox; 0: unknown) read. */
    public static void sendReply(Context context, String number, String text, long id) {
        sendReply(context, number, text);
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            values.put("seen", 1);
            context.getContentResolver().update(
                    ContentUris.withAppendedId(SmsUris.SMS_URI, id), values, null, null);
        }
    }

    /** Reads the "pdus" extra of an SMS_RECEIVED intent (before KitKat). */
    public static SmsMessage[] getMessagesFromIntentLegacy(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) {
            return null;
        }
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }

    /**
     * The newest unread MMS in the inbox that was not handled before, with its sender and text,
     * or null when there is none yet.
     */
    public static ReceivedMessage pollPendingMessage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastId = prefs.getLong(LAST_MMS_ID, 0);
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[]{"_id", "date"}, "read = 0 AND _id > ?",
                new String[]{String.valueOf(lastId)}, "_id DESC");
        if (cursor == null) {
            return null;
        }
        long id;
        long date;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            id = cursor.getLong(0);
            date = cursor.getLong(1);
        } finally {
            cursor.close();
        }
        prefs.edit().putLong(LAST_MMS_ID, id).apply();
        // MMS dates are in seconds; 137 is the FROM address type.
        String address = readFirst(context, Uri.parse("content://mms/" + id + "/addr"),
                "address", "type = ?", "137");
        String text = readFirst(context, Uri.parse("content://mms/part"),
                "text", "mid = ? AND ct = ?", String.valueOf(id), "text/plain");
        return new ReceivedMessage(address, text, date * 1000);
    }

    private static String readFirst(Context context, Uri uri, String column, String selection,
            String... args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The id under which the default SMS app stored the message, or 0 (not yet, or no access). */
    private static long findInboxId(Context context, ReceivedMessage message) {
        long id = 0;
        try {
            Cursor cursor = context.getContentResolver().query(SmsUris.SMS_URI,
                    new String[]{"_id"}, "address = ? AND body = ?",
                    new String[]{message.getAddress(), message.getBody()}, "date desc");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // READ_SMS not granted: the reply is still sent, the message just stays unread.
        }
        return id;
    }

    /**
     * Stores the message in the SMS inbox (before KitKat; from KitKat on the default SMS app
     * does) and posts the app's own notification for it: the sender as title, the text, the
     * extra "extra.sms", and a reply action whose RemoteInput "extra_voice_reply" goes to
     * SmsReceiverService as torsazo.action.SMS_REPLY with the number and the message id.
     */
    public static void saveMessage(Context context, ReceivedMessage message) {
        long id = 0;
        if (!isAtLeastKitKat()) {
            ContentValues values = new ContentValues();
            values.put("address", message.getAddress());
            values.put("body", message.getBody());
            values.put("date", message.getTimestamp());
            values.put("read", 0);
            Uri uri = context.getContentResolver().insert(SmsUris.SMS_URI, values);
            id = uri == null ? 0 : ContentUris.parseId(uri);
        } else {
            id = findInboxId(context, message);
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.sms_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent reply = new Intent("torsazo.action.SMS_REPLY")
                .setClass(context, SmsReceiverService.class)
                .putExtra("torsazo.number", message.getAddress())
                .putExtra("torsazo.id", id);
        // Mutable: the RemoteInput results are filled in when the action is fired.
        PendingIntent replyIntent = PendingIntent.getService(context,
                message.getAddress().hashCode(), reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        String label = context.getString(R.string.sms_reply_label);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send, label, replyIntent)
                .addRemoteInput(new RemoteInput.Builder("extra_voice_reply").setLabel(label).build())
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getAddress())
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setWhen(message.getTimestamp())
                .setAutoCancel(true)
                .addAction(action);
        builder.getExtras().putBoolean("extra.sms", true);
        nm.notify(message.getAddress(), NOTIFICATION_ID, builder.build());
    }
}
