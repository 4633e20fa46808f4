package com.torsazo.companion.appstore.ui.fragment;

import com.torsazo.companion.appstore.ui.view.loading.widget.LoadingView;

/**
 * Loads an app list page when its loading view starts (set up, or a tap on the error).
 */
class AppListLoadListener implements LoadingView.OnLoadListener {
    private final AppListFragment fragment;

    AppListLoadListener(AppListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoad() {
        fragment.onLoadRequested();
    }
}
