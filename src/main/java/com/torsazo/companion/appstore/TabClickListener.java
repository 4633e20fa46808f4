package com.torsazo.companion.appstore;

import android.view.View;

/**
 * The detail screen's tabs: the comments (on the Info page) and the related apps.
 */
class TabClickListener implements View.OnClickListener {
    private final AppDetailActivity activity;

    TabClickListener(AppDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.detail_comment) {
            activity.viewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.related_app) {
            activity.viewPager.setCurrentItem(1);
        }
    }
}
