package com.torsazo.companion.appstore;

import android.content.Intent;
import android.view.View;

/**
 * My apps' bar: return closes, the two tabs show their pages, the setting tab opens the store
 * settings.
 */
class MineAppClickListener implements View.OnClickListener {
    private final MineAppActivity activity;

    MineAppClickListener(MineAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.appstore_title_return) {
            activity.finish();
        } else if (id == R.id.layout_mine_tab_mine) {
            activity.viewPager.setCurrentItem(0);
        } else if (id == R.id.layout_mine_tab_download) {
            activity.viewPager.setCurrentItem(1);
        } else if (id == R.id.layout_mine_tab_setting) {
            activity.startActivity(new Intent(activity, AppStoreSettingActivity.class));
        }
    }
}
