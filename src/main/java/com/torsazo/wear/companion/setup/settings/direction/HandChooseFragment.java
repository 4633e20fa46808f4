/*
 * Setup page where the user picks which wrist the watch is worn on, using a two-option toggle that
 * starts on the left option. Each toggle updates the image and label colours, stores the position
 * in mValue and messages the watch right away, but only the next button also saves the side in
 * AppPrefs before paging the parent SettingsFragment's pager forward. Back pages one step back
 * without saving.
 */
package com.torsazo.wear.companion.setup.settings.direction;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.companion.view.ToggleButtonLayout;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import companion.misc.AppPrefs;
import companion.misc.LogManager2;

public class HandChooseFragment extends Fragment implements View.OnClickListener, ToggleButtonLayout.ToggleButtonListener {

    private static final String TAG = "HandChooseFragment";

    private ImageView mHandImg;
    /**
     * Toggle position: 0 is left and 1 is right. It is -1 only until onViewCreated selects 0.
     */
    private int mValue = -1;
    private int mBlueColor;
    private ToggleButtonLayout mToggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_hand_choose, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);

        mHandImg = (ImageView) view.findViewById(R.id.hand_img);
        mToggleButton = (ToggleButtonLayout) view.findViewById(R.id.hand_toggle);
        mToggleButton.setToggleButtonListener(this);
        mBlueColor = getResources().getColor(R.color.blue_text_color);

        mToggleButton.setSelection(0);
        setTextStatus(0);
    }

    /**
     * Position 0 shows the left-hand image with the first label white and the second blue, and 1
     * reverses both. Any other position is stored but changes nothing visible.
     */
    private void setTextStatus(int position) {
        mValue = position;
        switch (position) {
            case 0:
                mHandImg.setImageResource(R.drawable.l_hand);
                ((TextView) mToggleButton.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) mToggleButton.getChildAt(1)).setTextColor(mBlueColor);
                break;
            case 1:
                mHandImg.setImageResource(R.drawable.r_hand);
                ((TextView) mToggleButton.getChildAt(0)).setTextColor(mBlueColor);
                ((TextView) mToggleButton.getChildAt(1)).setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
    }

    /**
     * Sends only the message, with the value inverted from the toggle position: left (mValue 0)
     * sends 1. Any other mValue, including 1, sends 0, and nothing is saved here.
     */
    private void sendHandToWear() {
        if (mValue == 0) {// left choose
            TransmitionClient.getInstance().sendMessage("/setup/msg_hand",
                    String.valueOf(1));
            LogManager2.logMessage(TAG, "send to wear :/setup/msg_hand" + ":1");
        } else { // right choose
            TransmitionClient.getInstance().sendMessage("/setup/msg_hand",
                    String.valueOf(0));
            LogManager2.logMessage(TAG, "send to wear :/setup/msg_hand" + ":0");
        }
    }

    /**
     * The only place the hand side reaches AppPrefs: mValue 1 saves HAND_RIGHT and anything else
     * saves HAND_LEFT, after the watch is messaged once more.
     */
    private void doChooseHand() {
        String side = "HAND_LEFT";
        if (mValue == 1) {//right choose
            side = "HAND_RIGHT";
        }
        sendHandToWear();
        AppPrefs.setHandSide(getActivity(), side);
    }

    @Override
    public void onToggle(ToggleButtonLayout layout, View v) {
        // The tag must be an Integer for this unboxing cast. A tag other than 0 or 1 leaves mValue
        // as it was but still resends the current choice to the watch.
        int tag = (int) v.getTag();
        switch (tag) {
            case 0:
                setTextStatus(0);
                break;
            case 1:
                setTextStatus(1);
                break;
        }
        sendHandToWear();
    }

    private void back() {
        CustomViewPager vp = ((SettingsFragment)getParentFragment()).getViewPager();
        vp.setCurrentItem(vp.getCurrentItem() - 1, true);
    }

    private void next() {
        CustomViewPager vp = ((SettingsFragment)getParentFragment()).getViewPager();
        vp.setCurrentItem(vp.getCurrentItem() + 1, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.next_btn:
                doChooseHand();
                next();
                break;

        }
    }

}
