package companion.misc;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Co-watches: watches made with a partner brand, whose first sync has texts of its own.
 */
public class CoWatchUtils {

    private static final String CO_WATCH_PREFIX = "cowatch";

    /**
     * @param watchId the paired watch's device id (AppPrefs.getPairedWatchId)
     * @return whether the id names a co-watch: it starts with "cowatch", in any case
     */
    public static boolean isCoWatch(String watchId) {
        return !TextUtils.isEmpty(watchId) && watchId.toLowerCase(Locale.US).startsWith(CO_WATCH_PREFIX);
    }
}
