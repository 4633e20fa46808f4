package companion.misc;

import com.torsazo.log.analytics.BasicAnalytics;
import com.torsazo.wear.analytics.LogConstants;

/**
 * The uploading analytics (BasicAnalytics, which TrackerConfigFactory sets up) under the name the
 * debug screen uses: init gives it the app key that later events carry.
 */
public class AnalyticsManager {
    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public void init(String appKey) {
        BasicAnalytics.get().setProduct(LogConstants.Module.COMPANION, appKey);
    }
}
