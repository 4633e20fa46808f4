package companion.misc;

import android.content.Intent;

import com.torsazo.android.wearable.internal.MessageEventHolder;

/** A received message and the intent that delivers it to an app. */
public class IntentDelivery {
    public final MessageEventHolder event;
    public final Intent intent;

    public IntentDelivery(MessageEventHolder event, Intent intent) {
        this.event = event;
        this.intent = intent;
    }
}
