package com.torsazo.companion.appstore.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsazo.companion.CompanionApplication;

/**
 * The store's settings, kept in the preferences file "appstore_settings".
 */
public class AppSettings {
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("appstore_settings", Context.MODE_PRIVATE);
    }

    /** The settings of the running application. */
    public static synchronized AppSettings getInstance() {
        Context app = CompanionApplication.getInstance();
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    /** Apps on the watch are replaced by the store's version for its system; off until set. */
    public boolean isAutoReplace() {
        return prefs.getBoolean("auto_replace", false);
    }

    public void setAutoReplace(boolean on) {
        prefs.edit().putBoolean("auto_replace", on).apply();
    }

    public boolean isAutoUpdate() {
        return prefs.getBoolean("auto_update", true);
    }

    public void setAutoUpdate(boolean on) {
        prefs.edit().putBoolean("auto_update", on).apply();
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", true);
    }

    public void setWifiOnly(boolean on) {
        prefs.edit().putBoolean("wifi_only", on).apply();
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean("push_enabled", true);
    }

    public void setPushEnabled(boolean on) {
        prefs.edit().putBoolean("push_enabled", on).apply();
    }
}
