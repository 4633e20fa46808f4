/*
 * Briefly wakes the device: the wake lock turns the screen on at full brightness and keeps it lit
 * a little after release, and is held for at most 3000 ms. No reference to the lock is kept, so
 * only the timeout releases it. Any failure is printed and swallowed.
 */
package companion.misc;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public final class WakeLockUtils {

    private static String TAG = "SystemTools";
    private static long TIMEOUT_MS = 3000;

    public static void acquireWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            wl.acquire(TIMEOUT_MS);

        } catch (Exception e) {
            e.printStackTrace();
            if (LogManager2.isDebugEnabled()) {
                Log.d(TAG, "", e);
            }
        }
    }
}
