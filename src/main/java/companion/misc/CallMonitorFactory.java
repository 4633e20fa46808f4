/*
 * Chooses the call monitor by platform level: the Lollipop variant on API 21 and later, the legacy
 * variant on anything older.
 */
package companion.misc;

import android.content.Context;
import android.os.Build;

public class CallMonitorFactory {

    public static CallMonitor create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopCallMonitor(context);
        } else {
            return new LegacyCallMonitor(context);
        }
    }
}
