/*
 * Asks the user to exempt the app from battery optimisation. The confirm button starts the system
 * request, and onActivityResult closes the screen only when the request returns RESULT_OK; any
 * other result keeps it open so the user can try again. Each outcome is tracked.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import companion.misc.BaseTabActivity;
import companion.misc.BatteryOptimizeUtils;
import companion.misc.OldTracker;

public class BatteryOptimizeActivity extends BaseTabActivity {

    /**
     * Used to recognise the request's own result in onActivityResult.
     */
    private static final int REQUEST_CODE_OPTIMIZE_BATTERY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimize);
        setTitle(R.string.title_battery_optimize);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryOptimizeUtils.requestIgnoreBatteryOptimizations(BatteryOptimizeActivity.this, REQUEST_CODE_OPTIMIZE_BATTERY);
                OldTracker.getInstance().trackClick("continue__battery_optimize");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored.
        if (requestCode == REQUEST_CODE_OPTIMIZE_BATTERY) {
            if (resultCode == Activity.RESULT_OK) {
                OldTracker.getInstance().trackClick("ignore_battery_optimize");
                finish();
            } else {
                // The screen stays open after a refusal, so the confirm button can start the
                // request again.
                OldTracker.getInstance().trackClick("keep_battery_optimize");
            }
        }
    }
}
