package mms;

import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.AppPrefs;

/**
 * SmartPushActivity's listener on the weather switch: saves it and sends the change.
 */
public class WeatherToggleListener implements ToggleButton.OnToggleChangedListener {

    private final SmartPushActivity activity;

    public WeatherToggleListener(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppPrefs.setWeatherEnabled(on);
        SmartPushActivity.requestStatusUpdate(activity, "weather", on, SmartPushActivity.getWeatherToggle(activity));
    }
}
