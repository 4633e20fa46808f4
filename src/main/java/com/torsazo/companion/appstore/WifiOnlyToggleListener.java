package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.view.ToggleButton;

/**
 * Downloads on Wi-Fi only: the toggle's new state is stored.
 */
class WifiOnlyToggleListener implements ToggleButton.OnToggleListener {
    private final AppStoreSettingActivity activity;

    WifiOnlyToggleListener(AppStoreSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppSettings.getInstance().setWifiOnly(on);
    }
}
