package com.torsazo.companion.appstore;

import android.view.View;

/**
 * The store home's bar: back and the title close the screen, the error text loads again (the
 * menu button has no target).
 */
class NavClickListener implements View.OnClickListener {
    private final AppStoreActivity activity;

    NavClickListener(AppStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.appstore_back || id == R.id.appstore_title) {
            activity.finish();
        } else if (id == R.id.appstore_error && activity.controller != null) {
            activity.controller.loadCategories(activity);
        }
    }
}
