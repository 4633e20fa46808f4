package com.torsazo.companion.appstore;

import android.support.v4.view.ViewPager;

/**
 * Keeps the detail screen's tab indicator, or the gallery's page indicator, on the page shown.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final AppDetailActivity detail;
    private final BigPictureActivity gallery;

    PageChangeListener(AppDetailActivity detail) {
        this.detail = detail;
        this.gallery = null;
    }

    PageChangeListener(BigPictureActivity gallery) {
        this.detail = null;
        this.gallery = gallery;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (detail != null) {
            detail.tabStrip.setScrollPosition(position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (detail != null) {
            detail.tabStrip.setScrollPosition(position, 0f);
        } else {
            gallery.currentIndex = position;
            gallery.updatePageIndicator();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
