package companion.misc;

import android.net.TrafficStats;

/**
 * android.net.TrafficStats's thread tag under the name BufferedDispatcher uses.
 */
public class TrafficTagger {

    public static void setThreadTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void clearThreadTag() {
        TrafficStats.clearThreadStatsTag();
    }
}
