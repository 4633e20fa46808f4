package com.torsazo.companion.appstore;

import com.torsazo.companion.appstore.ui.fragment.AppListFragment;

/**
 * Loads the store list's page of its list type.
 */
class ListLoadRunnable implements Runnable {
    private final AppStoreListActivity activity;

    ListLoadRunnable(AppStoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppListFragment list = (AppListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.torsazo.companion.appstore.fragment.AppListFragment");
        if (activity.controller != null && list != null) {
            activity.controller.loadAppList(list);
        }
    }
}
