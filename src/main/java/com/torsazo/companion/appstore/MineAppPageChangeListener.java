package com.torsazo.companion.appstore;

import android.support.v4.view.ViewPager;

/**
 * My apps' tabs follow the page: the indicator moves and the shown page's tab is orange.
 */
class MineAppPageChangeListener implements ViewPager.OnPageChangeListener {
    private final MineAppActivity activity;

    MineAppPageChangeListener(MineAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        activity.tabStrip.setScrollPosition(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        int selected = activity.getResources().getColor(R.color.titleBackgroundOrange);
        int normal = activity.getResources().getColor(R.color.textColorNormal);
        activity.mineTabText.setTextColor(position == 0 ? selected : normal);
        activity.downloadTabText.setTextColor(position == 1 ? selected : normal);
        activity.tabStrip.setScrollPosition(position, 0f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
