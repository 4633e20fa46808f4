package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS (its parts joined) to the listener, for captcha auto-fill.
 */
public class SmsCodeReceiver extends BroadcastReceiver {

    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private SmsCodeListener listener;

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_SMS_RECEIVED);
    }

    public static IntentFilter createIntentFilter() {
        return getIntentFilter();
    }

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    public void setSmsCodeListener(SmsCodeListener listener) {
        setListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !ACTION_SMS_RECEIVED.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        String sender = null;
        for (SmsMessage message : messages) {
            if (message == null) {
                continue;
            }
            if (sender == null) {
                sender = message.getOriginatingAddress();
            }
            body.append(message.getMessageBody());
        }
        listener.onReceived(body.toString(), sender);
    }

    public interface SmsCodeListener {
        void onReceived(String body, String sender);
    }
}
