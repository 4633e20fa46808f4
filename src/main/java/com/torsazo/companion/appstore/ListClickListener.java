package com.torsazo.companion.appstore;

import android.view.View;

/**
 * The store list's bar: back and the title close the screen (the menu button has no target).
 */
class ListClickListener implements View.OnClickListener {
    private final AppStoreListActivity activity;

    ListClickListener(AppStoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.appstore_back || v.getId() == R.id.appstore_title) {
            activity.finish();
        }
    }
}
