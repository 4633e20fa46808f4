/*
 * Lets the user pick the left or right hand, saves that choice with AppPrefs and then opens
 * CrownChooseActivity. onCreate wires the clicks and preselects the left hand. onStart reapplies
 * any saved choice each time the screen becomes visible, so a stored right hand replaces that
 * default. The right button's selected state decides what is saved: doChooseHand writes
 * "HAND_RIGHT" only when that button is selected, and "HAND_LEFT" otherwise.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;

public class HandChooseActivity extends BaseTabActivity implements View.OnClickListener {
  private ImageButton mLeftHandIb;
  private ImageButton mRightHandIb;
  private TextView mLeftHandTv;
  private TextView mRightHandTv;
  private ImageView mLeftChooserIv;
  private ImageView mRightChooserIv;

  private static final String TEXT_COLOR_DISABLE = "#666666";
  private static final String TEXT_COLOR_NORMAL = "#ffffff";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hand_choose);
    setTitle(R.string.choose_hand);

    mLeftHandIb = (ImageButton) findViewById(R.id.left_hand);
    mRightHandIb = (ImageButton) findViewById(R.id.right_hand);

    mLeftHandTv = (TextView) findViewById(R.id.left_hand_label);
    mRightHandTv = (TextView) findViewById(R.id.right_hand_label);

    mLeftChooserIv = (ImageView) findViewById(R.id.left_hand_chooser);
    mRightChooserIv = (ImageView) findViewById(R.id.right_hand_chooser);

    mLeftHandIb.setOnClickListener(this);
    mRightHandIb.setOnClickListener(this);

    findViewById(R.id.next).setOnClickListener(this);

    // Only the button selection and the left indicator are set here. The label colors and the
    // right indicator keep their layout values until setHandLeft or setHandRight runs.
    mLeftHandIb.setSelected(true);
    mLeftChooserIv.setVisibility(View.VISIBLE);
    mRightHandIb.setSelected(false);
  }

  @Override protected void onStart() {
    super.onStart();
    String last = AppPrefs.getHand(this);
    // A null or empty stored value keeps the onCreate default. Any other value that is not exactly
    // "HAND_LEFT" selects the right hand.
    if (!TextUtils.isEmpty(last)) {
      if ("HAND_LEFT".equals(last)) {
        setHandLeft();
      } else {
        setHandRight();
      }
    }
  }


  /**
   * setHandLeft and setHandRight mirror each other. Each must update all three view pairs (button,
   * label, indicator) so that exactly one side looks chosen.
   */
  private void setHandLeft() {
    mLeftHandIb.setSelected(true);
    mRightHandIb.setSelected(false);
    mLeftHandTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
    mRightHandTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
    mLeftChooserIv.setVisibility(View.VISIBLE);
    mRightChooserIv.setVisibility(View.GONE);
  }

  private void setHandRight() {
    mLeftHandIb.setSelected(false);
    mRightHandIb.setSelected(true);
    mLeftHandTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
    mRightHandTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
    mLeftChooserIv.setVisibility(View.GONE);
    mRightChooserIv.setVisibility(View.VISIBLE);
  }

  private void doChooseHand() {
    // The saved value is derived from the right button alone, so an unknown or absent selection is
    // saved as "HAND_LEFT".
    AppPrefs.setHand(this, mRightHandIb.isSelected() ? "HAND_RIGHT" : "HAND_LEFT");
    startActivity(new Intent(this, CrownChooseActivity.class));
  }

  /**
   * Clicks from any other view id are ignored.
   */
  @Override public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.left_hand) {
      setHandLeft();
    } else if (id == R.id.right_hand) {
      setHandRight();
    } else if (id == R.id.next) {
      doChooseHand();
    }
  }
}
