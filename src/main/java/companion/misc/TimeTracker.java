package companion.misc;

import android.os.SystemClock;

/**
 * The speech SDK's timing record: each start() notes the wall clock against the time since boot,
 * and reports how far the wall clock moved against it since the previous record (a clock change).
 */
public class TimeTracker {
    private static final String TAG = "[SpeechSDK]TimeTracker";

    private static long wallClock = -1;
    private static long sinceBoot = -1;

    public static synchronized void start() {
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        if (wallClock >= 0) {
            SpeechLog.info(TAG, "wall clock drift " + ((now - wallClock) - (elapsed - sinceBoot)) + " ms");
        }
        wallClock = now;
        sinceBoot = elapsed;
    }
}
