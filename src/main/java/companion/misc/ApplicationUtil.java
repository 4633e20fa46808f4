/*
 * Static helpers that report facts about the running app and its environment. The version code,
 * version name and channel come from the app's own PackageInfo or ApplicationInfo, reached through
 * the CompanionApplication singleton. getVersionType sorts the installed version name into one of
 * the VERSION_TYPE_* codes by matching it against fixed patterns. isIntlBuild combines that code
 * with a boolean resource. Other helpers check the device model, the locale, the stored region
 * preference and whether the watch client is connected.
 */
package companion.misc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for package.
 */
public class ApplicationUtil {

    /**
     * Returns the integer versionCode as a string, or null when the own package cannot be found.
     */
    public static String getVersionCode() {
        PackageInfo packageInfo = null;
        try {
            Context context = CompanionApplication.getInstance();
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ApplicationUtil", "Error when get version code.", e);
        }

        return null;
    }

    public static String getVersionName() {
        PackageInfo packageInfo;
        try {
            Context context = CompanionApplication.getInstance();
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ApplicationUtil", "Error when get version name.", e);
        }
        return null;

    }

    /**
     * Version name without the "tic_" prefix.
     *
     * @return TIC version name.
     */
    @NonNull
    public static String getCleanVersionName() {
        // A null name becomes "", so callers always get a non-null string.
        String versionName = getVersionName();
        if (versionName == null) {
            versionName = "";
        }
        // replace removes every occurrence of "tic_" once the prefix is present, so "tic_1.2.3"
        // becomes "1.2.3".
        if (versionName.startsWith("tic_")) {
            versionName = versionName.replace("tic_", "");
        }
        return versionName;
    }

    /**
     * Joins the model and the OS release with a dash, e.g. a model "X1" on release "9" gives
     * "X1-9".
     */
    public static String getDeviceInfo() {
        return Build.MODEL + "-" + Build.VERSION.RELEASE;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns "" on any failure. A missing metaData bundle throws a NullPointerException, which
     * the broad catch also absorbs.
     */
    public static String getUmengChannel() {
        String channel = "";
        try {
            Context context = CompanionApplication.getInstance();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("UMENG_CHANNEL");
            if (value != null) {
                channel = value.toString();
            }
        } catch (Exception e) {
            LogManager2.log("ApplicationUtil", "Error when get umeng channel.", e);
        }

        return channel;
    }

    /**
     * A null context yields false instead of reading the resource.
     */
    public static boolean isOverseas(Context context) {
        return context != null ? context.getResources().getBoolean(R.bool.is_oversea) : false;
    }

    /**
     * Classifies this app's own version name. A lookup failure leaves the name as "", and a null
     * name also counts as empty, so both give VERSION_TYPE_UNKNOWN.
     */
    public static int getVersionType(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (TextUtils.isEmpty(versionName)) {
            return VERSION_TYPE_UNKNOWN;
        }

        // matches() must consume the whole name: three or four dot-separated numbers and then "_b"
        // plus digits, e.g. "1.2.3_b45". A "tic_" prefix therefore never matches.
        Pattern cnAlphaPattern = Pattern.compile("\\d+(\\.\\d+){2,3}_b\\d+$");
        Matcher matcher = cnAlphaPattern.matcher(versionName);
        if (matcher != null && matcher.matches()) {
            return VERSION_TYPE_CN_ALPHA;
        }
        Pattern intlAlphaPattern = Pattern.compile("\\d+(\\.\\d+){2,3}_intl_a\\d+$");
        matcher = intlAlphaPattern.matcher(versionName);
        if (matcher != null && matcher.matches()) {
            return VERSION_TYPE_INTL_ALPHA;
        }
        // Matches only names that end exactly in "_intl", such as "1.2.3_intl".
        Pattern intlPattern1 = Pattern.compile("\\d+(\\.\\d+){2,3}_intl");
        matcher = intlPattern1.matcher(versionName);
        if (matcher != null && matcher.matches()) {
            return VERSION_TYPE_INTL;
        }
        return VERSION_TYPE_UNKNOWN;
    }

    /**
     * Unlike getVersionType, this needs a case-sensitive "Tic_" prefix and has no CN alpha case.
     * For example, "Tic_1.2.3_intl_a1" gives INTL_ALPHA and "Tic_1.2.3_intl" gives INTL.
     */
    public static int getVersionTypeFromName(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return VERSION_TYPE_UNKNOWN;
        }
        Pattern intlAlphaPattern = Pattern.compile("^Tic_\\d+(\\.\\d+){2,3}_intl_a\\d+$");
        Matcher matcher = intlAlphaPattern.matcher(versionName);
        if (matcher != null && matcher.matches()) {
            return VERSION_TYPE_INTL_ALPHA;
        }
        Pattern intlPattern1 = Pattern.compile("^Tic_\\d+(\\.\\d+){2,3}_intl");
        matcher = intlPattern1.matcher(versionName);
        if (matcher != null && matcher.matches()) {
            return VERSION_TYPE_INTL;
        }
        return VERSION_TYPE_UNKNOWN;
    }

    /**
     * An empty or null device name always returns false, even when the stored region is global.
     */
    public static boolean isI18nWatch(String deviceName) {
        return !TextUtils.isEmpty(deviceName)
                && (deviceName.startsWith("Ticwatch2-i18n")
                || deviceName.startsWith("Ticwatch2i")
                || isGlobalRegion());
    }

    public static boolean isGlobalRegion() {
        return "global".equals(AppPrefs.getRegion());
    }

    public static boolean isWatchConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    public static boolean isTaiwanLocale() {
        return Locale.TAIWAN.getCountry().equals(Locale.getDefault().getCountry());
    }

    /**
     * True only when the version name matches the intl alpha form and the is_oversea resource is
     * true.
     */
    public static boolean isIntlBuild() {
        Context context = CompanionApplication.getInstance();
        return getVersionType(context) == VERSION_TYPE_INTL_ALPHA && isOverseas(context);
    }

    /**
     * These codes are compared by value only: intl is 0, CN alpha is 1, intl alpha is 2 and
     * unknown is 3.
     */
    public static final int VERSION_TYPE_UNKNOWN = 3;
    public static final int VERSION_TYPE_INTL = 0;
    public static final int VERSION_TYPE_CN_ALPHA = 1;
    public static final int VERSION_TYPE_INTL_ALPHA = 2;
}
