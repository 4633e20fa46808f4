package companion.misc;

import android.content.Context;

/**
 * The ADB-over-Bluetooth setting (AdvanceSettingActivity's toggle, kept by AdbBluetoothController):
 * one flag in the app's settings file, read after boot to restart the ADB hub.
 */
public class AdbSettings {
    public static final String KEY_ENABLED = "adb_over_bluetooth_enabled";

    public static boolean isEnabled(Context context) {
        return AppSettings.getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        AppSettings.getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
