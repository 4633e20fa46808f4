package mms;

import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.AppPrefs;

/**
 * SmartPushActivity's listener on the "all" switch: saves it, shows or hides the three others
 * and sends the change.
 */
public class TotalToggleListener implements ToggleButton.OnToggleChangedListener {

    private final SmartPushActivity activity;

    public TotalToggleListener(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppPrefs.setTotalEnabled(on);
        if (on) {
            SmartPushActivity.showToggles(activity);
        } else {
            SmartPushActivity.hideToggles(activity);
        }
        SmartPushActivity.requestStatusUpdate(activity, "total", on, SmartPushActivity.getTotalToggle(activity));
    }
}
