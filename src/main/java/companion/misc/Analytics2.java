package companion.misc;

import com.torsazo.log.Properties;

/**
 * The bank-card screens' events, tracked through the app's tracker with the user's id.
 */
public class Analytics2 {
    private static final Analytics2 INSTANCE = new Analytics2();

    public static Analytics2 getInstance() {
        return INSTANCE;
    }

    public void track(String userId, String event, Properties properties) {
        OldTracker.getInstance().track(event, withUser(userId, properties));
    }

    public void trackClick(String userId, String event, Properties properties) {
        OldTracker.getInstance().trackClickWithProperties(event, withUser(userId, properties));
    }

    private static Properties withUser(String userId, Properties properties) {
        Properties p = properties == null ? new Properties() : properties;
        p.put("user_id", userId);
        return p;
    }
}
