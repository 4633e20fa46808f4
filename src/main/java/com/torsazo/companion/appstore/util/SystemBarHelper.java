package com.torsazo.companion.appstore.util;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The tint of the system bars behind a translucent window, through SystemBarTintManager.
 */
public class SystemBarHelper {
    private final SystemBarTintManager manager;

    public SystemBarHelper(Activity activity) {
        manager = new SystemBarTintManager(activity);
    }

    public void setStatusBarEnabled(boolean enabled) {
        manager.setStatusBarTintEnabled(enabled);
    }

    public void setNavigationBarEnabled(boolean enabled) {
        manager.setNavigationBarTintEnabled(enabled);
    }

    public void setTintColor(int color) {
        manager.setTintColor(color);
    }
}
