package com.torsazo.companion.appstore;

import android.view.View;

/**
 * Shows the scroll-to-top button only while the current page is scrolled down.
 */
class ScrollTopRunnable implements Runnable {
    private final AppDetailActivity activity;

    ScrollTopRunnable(AppDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean atTop = activity.onTabLongClick(activity.scrollTopView);
        activity.scrollTopView.setVisibility(atTop ? View.GONE : View.VISIBLE);
    }
}
