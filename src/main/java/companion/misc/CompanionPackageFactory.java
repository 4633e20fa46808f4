package companion.misc;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torsazo.wear.twappstore.CompanionPackage;

/**
 * Describes an installed package for the watch's app store, from PackageManager.
 */
public class CompanionPackageFactory {

    /** Null when the package is not installed (it went again before this ran). */
    public static CompanionPackage create(PackageManager pm, boolean compatMode, String packageName) {
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogManager2.debug("CompanionPackageFactory", "NameNotFoundException", e);
            return null;
        }
        CompanionPackage companionPackage = new CompanionPackage();
        companionPackage.packageName = packageName;
        companionPackage.label = info.applicationInfo != null
                ? String.valueOf(pm.getApplicationLabel(info.applicationInfo)) : packageName;
        companionPackage.versionCode = info.versionCode;
        companionPackage.versionName = info.versionName;
        companionPackage.compatMode = compatMode;
        return companionPackage;
    }
}
