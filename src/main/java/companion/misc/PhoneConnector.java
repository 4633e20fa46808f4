package companion.misc;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Makes sure the phone can show a screen for the watch: it wakes the screen, then reports
 * onConnected when the device is interactive and not keyguard-locked, otherwise onFailed.
 * retry() checks again after RETRY_DELAY_MS, at most MAX_RETRIES times.
 */
public class PhoneConnector {

    public interface Callback {
        void onConnected();

        void onFailed();
    }

    static final long RETRY_DELAY_MS = 1000;
    static final int MAX_RETRIES = 10;
    private static final long WAKE_MS = 3000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private int retries;

    public PhoneConnector(Context context) {
        this.context = context;
    }

    public void connect(Callback callback) {
        this.callback = callback;
        this.retries = 0;
        check();
    }

    /** Checks again after a short delay; does nothing once MAX_RETRIES checks were retried. */
    public void retry() {
        if (callback == null || retries >= MAX_RETRIES) {
            return;
        }
        retries++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, RETRY_DELAY_MS);
    }

    private void check() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "PhoneConnector").acquire(WAKE_MS);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (pm.isInteractive() && (km == null || !km.isKeyguardLocked())) {
            callback.onConnected();
        } else {
            callback.onFailed();
        }
    }
}
