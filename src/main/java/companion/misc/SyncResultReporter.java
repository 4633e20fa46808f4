package companion.misc;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends one SyncResults.Result to a sync caller's Messenger.
 */
public final class SyncResultReporter {

    private SyncResultReporter() {
    }

    /**
     * Codes 0 and 1 are successes (0 when the push came from the watch); any other code is a
     * failure whose errorCode is the code. The message's what is the code and arg1 is 1 when the
     * push came from the watch.
     */
    public static void report(Messenger replyTo, String className, boolean fromWear, int code) {
        SyncResults.Result result = new SyncResults.Result();
        result.success = code == 0 || code == 1;
        result.className = className;
        result.errorCode = Integer.valueOf(code);
        Message message = Message.obtain();
        message.what = code;
        message.arg1 = fromWear ? 1 : 0;
        message.obj = result;
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            Logger.error("health.SyncResultReporter", "reply failed: " + e);
        }
    }
}
