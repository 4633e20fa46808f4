package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.view.ToggleButton;

/**
 * Auto-update of the store's apps: the toggle's new state is stored.
 */
class AutoUpdateToggleListener implements ToggleButton.OnToggleListener {
    private final AppStoreSettingActivity activity;

    AutoUpdateToggleListener(AppStoreSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppSettings.getInstance().setAutoUpdate(on);
    }
}
