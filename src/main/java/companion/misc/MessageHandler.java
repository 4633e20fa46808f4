package companion.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread Handler that passes each message to its callback.
 */
public class MessageHandler extends Handler {

    public interface HandlerCallback {
        void handleMessage(Message msg);
    }

    private final HandlerCallback callback;

    public MessageHandler(HandlerCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        callback.handleMessage(msg);
    }
}
