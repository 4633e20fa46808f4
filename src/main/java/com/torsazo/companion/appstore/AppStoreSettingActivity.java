/*
 * Shows the app store settings: a status line and three toggles whose start positions are read
 * from the AppSettings singleton. The status line picks its connected or disconnected string from
 * the auto-replace setting. Each toggle gets its change listener only after its start state is
 * set. Setting the initial positions therefore cannot reach the listeners.
 */
package com.torsazo.companion.appstore;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.companion.view.ToggleButton;

public class AppStoreSettingActivity extends BaseActivity {

    private ToggleButton autoUpdateToggle;
    private ToggleButton wifiOnlyToggle;
    private ToggleButton pushToggle;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstore_setting);
        setupViews();
    }

    private void setupViews() {
        // The action bar may be absent. The title is set only when it exists, and the back button
        // is wired regardless.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.title_setting);
        }
        autoUpdateToggle = (ToggleButton) findViewById(R.id.auto_update_toggle);
        wifiOnlyToggle = (ToggleButton) findViewById(R.id.wifi_only_toggle);
        pushToggle = (ToggleButton) findViewById(R.id.push_toggle);
        statusText = (TextView) findViewById(R.id.setting_status);
        View backButton = findViewById(R.id.setting_back);
        backButton.setOnClickListener(new BackClickListener(this));
        // The status line follows the stored auto-replace flag, not a live connection check.
        boolean autoReplace = AppSettings.getInstance().isAutoReplace();
        if (autoReplace) {
            statusText.setText(getResources().getString(R.string.appstore_connected));
        } else {
            statusText.setText(getResources().getString(R.string.appstore_disconnected));
        }
        boolean autoUpdate = AppSettings.getInstance().isAutoUpdate();
        if (autoUpdate) {
            autoUpdateToggle.setToggleOn();
        } else {
            autoUpdateToggle.setToggleOff();
        }
        boolean wifiOnly = AppSettings.getInstance().isWifiOnly();
        if (wifiOnly) {
            wifiOnlyToggle.setToggleOn();
        } else {
            wifiOnlyToggle.setToggleOff();
        }
        boolean enablePush = AppSettings.getInstance().isPushEnabled();
        if (enablePush) {
            pushToggle.setToggleOn();
        } else {
            pushToggle.setToggleOff();
        }

        // Each listener receives the activity, and is attached only now that the start state is in
        // place.
        autoUpdateToggle.setOnToggleChanged(new AutoUpdateToggleListener(this));

        wifiOnlyToggle.setOnToggleChanged(new WifiOnlyToggleListener(this));

        pushToggle.setOnToggleChanged(new PushToggleListener(this));
    }


}
