package companion.misc;

import android.content.Context;

/**
 * Whether the speech SDK keeps timing records: only the home build does (the overseas build,
 * R.bool.is_oversea, does not).
 */
public class TrackingConfig {
    private static volatile boolean trackingEnabled;

    public static void init(Context context) {
        trackingEnabled = !ApplicationUtil.isOverseas(context);
    }

    public static boolean isTrackingEnabled() {
        return trackingEnabled;
    }
}
