package companion.misc;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static Handler handler;

    private MainThread() {
    }

    /**
     * The handler of the main looper.
     */
    public static synchronized Handler getHandler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
