package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.FakeWatch;

/**
 * Waits that idle the main looper meanwhile: the client's connection callbacks are posted to it,
 * some from background threads after the test's own idle().
 */
public final class MainLooperWaits {
    private static final long TIMEOUT_MS = 20000;

    private MainLooperWaits() {
    }

    public static boolean handshake(final FakeWatch watch) {
        return until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.awaitHandshake(50);
            }
        });
    }

    public static boolean until(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            do {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < deadline);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }
}
