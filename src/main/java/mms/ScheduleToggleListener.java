package mms;

import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.AppPrefs;

/**
 * SmartPushActivity's listener on the schedule switch: saves it and sends the change.
 */
public class ScheduleToggleListener implements ToggleButton.OnToggleChangedListener {

    private final SmartPushActivity activity;

    public ScheduleToggleListener(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppPrefs.setScheduleEnabled(on);
        SmartPushActivity.requestStatusUpdate(activity, "schedule", on, SmartPushActivity.getScheduleToggle(activity));
    }
}
