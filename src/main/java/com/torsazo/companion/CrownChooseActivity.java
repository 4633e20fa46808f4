/*
 * Lets the user pick a left or right crown, stores the choice through AppPrefs and, when the watch
 * is connected, sends it the current hand and crown setting before moving on to the guide. Until
 * Next is tapped, the choice lives only in the selected state of the two image buttons, and
 * onStart redraws that state from the stored value.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsazo.watch.TransmitionClient;

import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;

public class CrownChooseActivity extends BaseTabActivity implements View.OnClickListener {
    /**
     * The chosen side's label uses the normal color and the other side's label uses the disabled
     * one.
     */
    private static final String TEXT_COLOR_NORMAL = "#ffffff";
    private static final String TEXT_COLOR_DISABLE = "#666666";

    private ImageButton mLeftCrownIb, mRightCrownIb;
    private TextView mLeftCrownTv, mRightCrownTv;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_crown_choose);
        setTitle(R.string.choose_crown);

        mLeftCrownIb = (ImageButton) findViewById(R.id.left_crown);
        mRightCrownIb = (ImageButton) findViewById(R.id.right_crown);
        mLeftCrownTv = (TextView) findViewById(R.id.left_crown_label);
        mRightCrownTv = (TextView) findViewById(R.id.right_crown_label);
        mLeftCrownIb.setOnClickListener(this);
        mRightCrownIb.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        // Left is the default selection until a stored choice is restored in onStart; label colors
        // are not set here.
        mLeftCrownIb.setSelected(true);
        mRightCrownIb.setSelected(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restore the setting.
        final String crownType = AppPrefs.getCrownType(this);
        // Runs on every start, so an unsaved pick is replaced by the stored one when the screen
        // comes back. An empty value keeps the current selection, "CROWN_LEFT" selects left, and
        // any other non-empty value selects right.
        if (!TextUtils.isEmpty(crownType)) {
            if ("CROWN_LEFT".equals(crownType)) {
                setCrownLeft();
            } else {
                setCrownRight();
            }
        }
    }

    private void setCrownLeft() {
        mLeftCrownIb.setSelected(true);
        mRightCrownIb.setSelected(false);
        mLeftCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
        mRightCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
    }

    private void setCrownRight() {
        mLeftCrownIb.setSelected(false);
        mRightCrownIb.setSelected(true);
        mLeftCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
        mRightCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
    }

    private void doChooseCrown() {
        // The stored value depends on the right button alone, so anything other than a selected
        // right button saves "CROWN_LEFT".
        AppPrefs.setCrownType(CrownChooseActivity.this,
                mRightCrownIb.isSelected() ? "CROWN_RIGHT" : "CROWN_LEFT");
        // Send the change message to watch.
        if (TransmitionClient.getInstance().isConnected()) {
            // Sends the two values joined by a comma, for example a hand type followed by
            // ",CROWN_RIGHT".
            String message = AppPrefs.getHandType(getApplicationContext())
                    + "," + AppPrefs.getCrownType(getApplicationContext());
            TransmitionClient.getInstance().sendMessage("/companion/change_hand_type", message);
            // The guide is marked done only on the connected path; without a connection only the
            // crown type is saved.
            AppPrefs.setGuideDone(CrownChooseActivity.this);
        }
        // Opens the guide whether or not the watch was connected.
        startActivity(new Intent(CrownChooseActivity.this, GuideActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_crown:
                setCrownLeft();
                break;
            case R.id.right_crown:
                setCrownRight();
                break;
            case R.id.next:
                doChooseCrown();
                break;
        }
    }
}
