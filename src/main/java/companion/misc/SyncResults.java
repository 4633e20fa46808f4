package companion.misc;

import android.os.Handler;
import android.os.Message;

/**
 * The outcome of a sync command, as SyncResultReporter sends it to the caller's Messenger.
 */
public final class SyncResults {

    private SyncResults() {
    }

    public static class Result {
        public boolean success;
        /**
         * The class that reports: DataSyncService for the health sync.
         */
        public String className;
        /**
         * The sync's code, an Integer: 0/1 ok, 2/3 network, 4 no account or token.
         */
        public Object errorCode;
    }

    /**
     * A Handler on the creating thread's looper, so that new Messenger(callback) carries the
     * results to it.
     */
    public abstract static class Callback extends Handler {

        public abstract void onSyncResult(Result result);

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Result) {
                onSyncResult((Result) msg.obj);
            }
        }
    }
}
