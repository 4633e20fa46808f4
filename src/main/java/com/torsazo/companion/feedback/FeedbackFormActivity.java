package com.torsazo.companion.feedback;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsazo.companion.R;

import companion.misc.FeedbackFragment;

/**
 * The screen that shows the feedback form (FeedbackFragment), started with the feedback type and
 * subtitle as the extras FeedbackFragment.TITLE_KEY and SUB_TITLE_KEY.
 */
public class FeedbackFormActivity extends Activity {
    /** The album picker, which the form starts through its activity (AccountUtils.pickPhoto). */
    private static final int REQUEST_ALBUM = 100;

    public static void start(Context context, String type, String subTitle) {
        context.startActivity(new Intent(context, FeedbackFormActivity.class)
                .putExtra(FeedbackFragment.TITLE_KEY, type)
                .putExtra(FeedbackFragment.SUB_TITLE_KEY, subTitle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_form);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(FeedbackFragment.TITLE_KEY, getIntent().getStringExtra(FeedbackFragment.TITLE_KEY));
            args.putString(FeedbackFragment.SUB_TITLE_KEY, getIntent().getStringExtra(FeedbackFragment.SUB_TITLE_KEY));
            FeedbackFragment fragment = new FeedbackFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.feedback_container, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM) {
            Fragment form = getFragmentManager().findFragmentById(R.id.feedback_container);
            if (form != null) {
                form.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
