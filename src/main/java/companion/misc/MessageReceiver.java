package companion.misc;

import com.torsazo.android.wearable.internal.MessageEventHolder;

/** Receivers of watch messages registered in-process (MmsHost.messageListeners). */
public interface MessageReceiver {

    interface Listener {
        void onMessageReceived(MessageEventHolder event);
    }
}
