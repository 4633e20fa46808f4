package companion.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Whether the system exempts the app from battery optimisation, and the system request for that
 * exemption (BatteryOptimizeActivity's "continue"; the home screen shows its strip until then).
 */
public class BatteryOptimizeUtils {

    /** Before Android 6 there is no battery optimisation, so every app counts as exempt. */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** The answer comes back to the activity's onActivityResult with requestCode. */
    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
