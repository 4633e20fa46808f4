package com.torsazo.companion.appstore;

import android.support.v4.view.ViewPager;

/**
 * Keeps the detail screen's tab indicator on the page shown.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final AppDetailActivity detail;

    PageChangeListener(AppDetailActivity detail) {
        this.detail = detail;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        detail.tabStrip.setScrollPosition(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        detail.tabStrip.setScrollPosition(position, 0f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
