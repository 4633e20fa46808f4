package companion.misc;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.TextUtils;

/**
 * An incoming SMS (its parts joined) or MMS: sender, text, time, and the facts that decide
 * whether it is shown.
 */
public class ReceivedMessage {

    private final String address;
    private final String body;
    private final long timestamp;
    private final SmsMessage.MessageClass messageClass;
    private final boolean restricted;

    public ReceivedMessage(Context context, SmsMessage[] messages, long timestamp) {
        SmsMessage first = messages[0];
        String from = first.getDisplayOriginatingAddress();
        this.address = TextUtils.isEmpty(from)
                ? context.getString(android.R.string.unknownName) : from;
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : messages) {
            if (part.getDisplayMessageBody() != null) {
                text.append(part.getDisplayMessageBody());
            }
        }
        this.body = text.toString();
        this.timestamp = timestamp;
        this.messageClass = first.getMessageClass();
        // Status reports and message-waiting indications are for the phone, not the user.
        this.restricted = first.isStatusReportMessage() || first.isMWISetMessage()
                || first.isMWIClearMessage() || first.isMwiDontStore();
    }

    /** An MMS read back from the provider. */
    public ReceivedMessage(String address, String body, long timestamp) {
        this.address = address;
        this.body = body == null ? "" : body;
        this.timestamp = timestamp;
        this.messageClass = SmsMessage.MessageClass.UNKNOWN;
        this.restricted = false;
    }

    public boolean hasMessageClass() {
        return messageClass != null && messageClass != SmsMessage.MessageClass.UNKNOWN;
    }

    public SmsMessage.MessageClass getMessageClass() {
        return messageClass;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
