package companion.misc;

import android.content.Context;
import android.provider.Settings;

/**
 * The system's adb switch, as AdbHubService watches it.
 */
public class AdbUtils {

    /** Whether Settings.Global {@code adb_enabled} is 1 (unset counts as off). */
    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
