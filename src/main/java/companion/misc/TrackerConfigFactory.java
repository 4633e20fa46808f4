package companion.misc;

import android.content.Context;

import com.torsazo.log.Analytics;
import com.torsazo.log.analytics.BasicAnalytics;
import com.torsazo.wear.analytics.LogConstants;

/**
 * Hands out the one Analytics of the process that every tracker records into: BasicAnalytics,
 * which queues each event on disk and uploads the queue to the log server.
 */
public class TrackerConfigFactory {
    private static boolean initialized;

    /**
     * Called once for each tracker; every call gives the same Analytics. The app key is the one
     * CompanionApplication.getAppkey() gives.
     */
    public static synchronized Analytics create(Context context) {
        if (!initialized) {
            BasicAnalytics.init(context, LogConstants.Module.COMPANION,
                    AppPrefs.getAppKey(context, AppSettings.isDebugEnabled()));
            initialized = true;
        }
        return BasicAnalytics.get();
    }
}
