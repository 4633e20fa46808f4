package companion.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells its listener when the app's first screen starts (foreground) and when the last started
 * screen stops (background). Registered as activity lifecycle callbacks; screens may also report
 * through onActivityStart/onActivityStop, each start matched by one stop.
 */
public class AppLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onAppBackground();

        void onAppForeground();
    }

    private final Listener listener;
    private int startedCount;

    public AppLifecycleMonitor(Listener listener) {
        this.listener = listener;
    }

    public void onActivityStart() {
        startedCount++;
        if (startedCount == 1) {
            listener.onAppForeground();
        }
    }

    public void onActivityStop() {
        if (startedCount == 0) {
            return;
        }
        startedCount--;
        if (startedCount == 0) {
            listener.onAppBackground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityStart();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onActivityStop();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
