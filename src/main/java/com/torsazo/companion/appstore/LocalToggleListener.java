package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.view.ToggleButton;

/**
 * The replace list's auto-replace toggle: its new state is stored.
 */
class LocalToggleListener implements ToggleButton.OnToggleListener {
    private final LocalAppActivity activity;

    LocalToggleListener(LocalAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppSettings.getInstance().setAutoReplace(on);
    }
}
