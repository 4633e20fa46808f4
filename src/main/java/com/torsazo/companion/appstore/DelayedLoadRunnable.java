package com.torsazo.companion.appstore;

/**
 * The store home's first load of the categories.
 */
class DelayedLoadRunnable implements Runnable {
    private final AppStoreActivity activity;

    DelayedLoadRunnable(AppStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.controller != null) {
            activity.controller.loadCategories(activity);
        }
    }
}
