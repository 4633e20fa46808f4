package mms;

import android.os.Message;

/**
 * Receives the messages of a CallbackHandler on the main thread.
 */
public interface MessageCallback {
    void onMessage(Message msg);
}
