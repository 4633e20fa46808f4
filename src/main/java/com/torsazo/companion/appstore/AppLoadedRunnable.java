package com.torsazo.companion.appstore;

/**
 * Hands the loaded app to the detail page once it has attached (a page made later takes the app
 * itself when its view is made).
 */
class AppLoadedRunnable implements Runnable {
    private final AppDetailActivity activity;

    AppLoadedRunnable(AppDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.detailFragment != null) {
            activity.detailFragment.setApp(activity.appEntity);
        }
    }
}
