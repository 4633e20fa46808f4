package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.ui.view.SlidingTabLayout;

/**
 * A tab of the store home tapped: the footer of the page left goes.
 */
class TabSelectListener implements SlidingTabLayout.TabListener {
    private final AppStoreActivity activity;

    TabSelectListener(AppStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(int position) {
        activity.setFooterVisible(false);
    }
}
