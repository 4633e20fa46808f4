/*
 * Static accessors for a private preferences file named settings, which holds develop-mode and
 * test-mode flags and an account-skipped marker, with an in-memory debug flag kept beside them.
 * Writes go through apply, so the change is visible in memory at once and reaches disk
 * asynchronously. Listeners registered here hear changes to any key in that file.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences based Application settings.
 */
public class AppSettings {

    /**
     * Used only as the fallback when develop_mode has never been written; once setDevelopMode
     * stores a value, changing this default no longer affects isDevelopMode.
     */
    private static boolean developModeDefault = false;
    /**
     * Kept in memory only, so it is false again each time the process starts; FetchAdFactory reads
     * it to choose the debug host for banners.
     */
    private static boolean debugEnabled = false;

    /**
     * Every accessor resolves this same file, so the keys written here and the listeners
     * registered below share one store.
     */
    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 注册settings的监听器
     */
    public static void registerPrefsListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The preferences object does not hold a strong reference to the listener, so the caller
        // must keep its own reference for callbacks to keep arriving.
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * 取消settings的监听器
     */
    public static void unregisterPrefsListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Whether application is in develop mode.
     */
    public static boolean isDevelopMode(Context context) {
        return getPrefs(context).getBoolean("develop_mode", developModeDefault);
    }

    /**
     * set develop mode true or false.
     */
    public static void setDevelopMode(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("develop_mode", value);
        editor.apply();
    }

    public static boolean isTestMode(Context context) {
        return getPrefs(context).getBoolean("test.mode", false);
    }

    public static void setTestMode(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("test.mode", value).apply();
    }

    public static void setDevelopModeDefault(boolean developMode) {
        developModeDefault = developMode;
    }

    public static void setDebugEnabled(boolean value) {
        debugEnabled = value;
    }

    public static boolean isDebugEnabled() {
        return AppSettings.debugEnabled;
    }

    /**
     * The account screen offers a skip only in test mode or develop mode.
     */
    public static boolean canSkipAccount(Context context) {
        return isTestMode(context) || isDevelopMode(context);
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    public static void markAccountSkipped(Context context) {
        getPrefs(context).edit().putBoolean("account_skipped", true).apply();
    }

}
