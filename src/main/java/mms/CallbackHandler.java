package mms;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-looper Handler that passes each message to its MessageCallback. A callback that is an
 * activity gets nothing once it is destroyed, so a refresh loop that re-posts from onMessage ends
 * with its screen.
 */
public class CallbackHandler extends Handler {
    private final MessageCallback callback;

    public CallbackHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback instanceof Activity && ((Activity) callback).isDestroyed()) {
            return;
        }
        callback.onMessage(msg);
    }
}
