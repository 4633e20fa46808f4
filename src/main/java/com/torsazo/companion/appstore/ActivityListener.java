package com.torsazo.companion.appstore;

import android.content.Intent;

/**
 * The ActivityIntentHandler of one store screen.
 */
class ActivityListener implements ActivityIntentHandler {
    private final AppBaseActivity activity;

    ActivityListener(AppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
