package mms;

import android.view.View;

import com.torsazo.companion.smartpush.SmartPushInfoActivity;

/**
 * SmartPushInfoActivity's "got it": closes the screen.
 */
public class InfoActivityClickListener implements View.OnClickListener {

    private final SmartPushInfoActivity activity;

    public InfoActivityClickListener(SmartPushInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
