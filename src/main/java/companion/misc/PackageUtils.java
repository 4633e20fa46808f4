package companion.misc;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package checks on the phone.
 */
public class PackageUtils {

    /**
     * Whether the package is installed on the phone.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
