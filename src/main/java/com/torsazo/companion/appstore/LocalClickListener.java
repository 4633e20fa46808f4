package com.torsazo.companion.appstore;

import android.view.View;

import com.torsazo.companion.appstore.entity.AppInfo;

/**
 * The replace list's buttons: back closes, replace-all installs each app listed.
 */
class LocalClickListener implements View.OnClickListener {
    private final LocalAppActivity activity;

    LocalClickListener(LocalAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.local_app_back) {
            activity.finish();
        } else if (v.getId() == R.id.right_btn && activity.controller != null && activity.apps != null) {
            for (AppInfo app : activity.apps) {
                activity.controller.install(app);
            }
        }
    }
}
