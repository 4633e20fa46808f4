package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.view.ToggleButton;

/**
 * The store's push messages: the toggle's new state is stored.
 */
class PushToggleListener implements ToggleButton.OnToggleListener {
    private final AppStoreSettingActivity activity;

    PushToggleListener(AppStoreSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppSettings.getInstance().setPushEnabled(on);
    }
}
