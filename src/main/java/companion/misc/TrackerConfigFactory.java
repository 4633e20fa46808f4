package companion.misc;

import android.content.Context;

import com.torsazo.log.Analytics;
import com.torsazo.log.Cartographer;
import com.torsazo.log.Properties;
import com.torsazo.log.ValueMap;

import java.io.IOException;

/**
 * Hands out the one Analytics of the process that every tracker records into.
 */
public class TrackerConfigFactory {
    static final String TAG = "TrackedEvent";
    private static Analytics analytics;

    /**
     * Called once for each tracker; every call gives the same Analytics.
     */
    public static synchronized Analytics create(Context context) {
        if (analytics == null) {
            analytics = new LogAnalytics();
        }
        return analytics;
    }

    /**
     * Writes each event as one JSON line {event, timestamp, properties} to the app's log (logcat
     * and, once LogManager2 has its files, the log files).
     */
    private static class LogAnalytics implements Analytics {
        @Override
        public void track(String event, Properties properties) {
            ValueMap line = new ValueMap();
            line.put("event", event);
            line.put("timestamp", System.currentTimeMillis());
            line.put("properties", properties);
            try {
                Logger3.info(TAG, "%s", Cartographer.INSTANCE.toJson(line));
            } catch (IOException e) {
                Logger3.error(TAG, "Can't write event %s", e, event);
            }
        }
    }
}
