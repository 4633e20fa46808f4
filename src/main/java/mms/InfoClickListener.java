package mms;

import android.content.Intent;
import android.view.View;

import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.smartpush.SmartPushInfoActivity;

/**
 * SmartPushActivity's tip: opens the explanation screen.
 */
public class InfoClickListener implements View.OnClickListener {

    private final SmartPushActivity activity;

    public InfoClickListener(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SmartPushInfoActivity.class));
    }
}
