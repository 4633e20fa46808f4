package mms;

import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.AppPrefs;

/**
 * SmartPushActivity's listener on the movie switch: saves it and sends the change.
 */
public class MovieToggleListener implements ToggleButton.OnToggleChangedListener {

    private final SmartPushActivity activity;

    public MovieToggleListener(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToggle(boolean on) {
        AppPrefs.setMovieEnabled(on);
        SmartPushActivity.requestStatusUpdate(activity, "movie", on, SmartPushActivity.getMovieToggle(activity));
    }
}
