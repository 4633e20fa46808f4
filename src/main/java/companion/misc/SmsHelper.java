package companion.misc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.torsazo.stream.sms.SmsReceiver;

import java.util.ArrayList;

/**
 * Sends SMS and tells the app's own SMS notifications apart.
 */
public class SmsHelper {

    /** True when more than one SIM subscription is active. */
    public static boolean isMultiSim() {
        Context context = AppContext.getContext();
        if (context == null || Build.VERSION.SDK_INT < 22) {
            return false;
        }
        try {
            return SubscriptionManager.from(context).getActiveSubscriptionInfoCount() > 1;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void sendSms(Context context, String number, String body) {
        sendSms(context, number, body, -1L);
    }

    /**
     * Sends the text to the number through the given subscription (-1: the default one). Its
     * send result comes back to SmsReceiver as com.android.mms.transaction.MESSAGE_SENT, with the
     * message's outbox URI where this app stores it (before KitKat; from KitKat on the system
     * stores it).
     */
    public static void sendSms(Context context, String number, String body, long subId) {
        SmsManager manager = subId >= 0 && Build.VERSION.SDK_INT >= 22
                ? SmsManager.getSmsManagerForSubscriptionId((int) subId) : SmsManager.getDefault();
        Uri uri = null;
        if (!SmsUtils.isAtLeastKitKat()) {
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", body);
            values.put("date", System.currentTimeMillis());
            values.put("read", 1);
            uri = context.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
        }
        Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", uri,
                context, SmsReceiver.class);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent,
                PendingIntent.FLAG_IMMUTABLE);
        if (SmsMessage.calculateLength(body, false)[0] <= 1) {
            manager.sendTextMessage(number, null, body, sentIntent, null);
            return;
        }
        ArrayList<String> parts = manager.divideMessage(body);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(sentIntent);
        }
        manager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
    }

    /** True for the app's own SMS notifications, which carry the extra "extra.sms". */
    public static boolean isSmsNotification(Context context, Notification notification) {
        return notification.extras != null && notification.extras.getBoolean("extra.sms", false);
    }
}
