package com.torsazo.wear.companion.setup.qr;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.torsazo.companion.R;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

/**
 * Pairs a watch by its QR code: shows the camera finder (ViewFinderFragment) over a background
 * made from the last read frame and, once the watch is paired, the settings wizard
 * (switchFragmentByKey("key_settings")). Extra "logout" (default true): whether the finder offers
 * signing out. The pairing by Bluetooth scan that the finder opens (request 99) closes this screen
 * when it succeeds.
 */
public class ScanQrActivity extends Activity {

    public static final String KEY_VIEW_FINDER = "key_view_finder";
    public static final String KEY_SETTINGS = "key_settings";
    public static final String EXTRA_LOGOUT = "logout";
    private static final int REQUEST_PAIR_NEW_DEVICE = 99;

    private ImageView mBgView;
    private SettingsInfo mSettingsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        mBgView = (ImageView) findViewById(R.id.scan_qr_bg);
        if (savedInstanceState == null) {
            switchFragmentByKey(KEY_VIEW_FINDER);
        }
    }

    public boolean canLogout() {
        return getIntent().getBooleanExtra(EXTRA_LOGOUT, true);
    }

    /**
     * Shows the finder (KEY_VIEW_FINDER) or the settings wizard (KEY_SETTINGS) in the content frame.
     */
    public void switchFragmentByKey(String key) {
        Fragment fragment = KEY_SETTINGS.equals(key) ? new SettingsFragment() : new ViewFinderFragment();
        getFragmentManager().beginTransaction().replace(R.id.scan_qr_content, fragment, key)
                .commitAllowingStateLoss();
    }

    public void setBgBmp(Bitmap bitmap) {
        mBgView.setImageBitmap(bitmap);
    }

    public SettingsInfo getSettingsInfo() {
        return mSettingsInfo;
    }

    public void setSettingsInfo(SettingsInfo settingsInfo) {
        mSettingsInfo = settingsInfo;
    }

    @Override
    public void onBackPressed() {
        Fragment settings = getFragmentManager().findFragmentByTag(KEY_SETTINGS);
        if (settings != null && ((SettingsFragment) settings).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAIR_NEW_DEVICE && resultCode == RESULT_OK) {
            finish();
        }
    }
}
