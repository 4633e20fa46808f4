/*
 * Shows a three-page introduction in a ViewPager, marks the guide as shown in AppPrefs when the
 * screen is created, and reveals a start button only on the last page. Each page is a
 * GuideFragment that picks its image and texts from its position argument. The start button closes
 * the guide and opens MainActivity in a fresh task with a watch_paired extra.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;

/**
 * Displays what the app can do.
 */
public class GuideActivity extends BaseTabActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private GuidePagerAdapter mAdapter;
    private ViewPager mPager;
    private Button mStartBt;
    /**
     * Page count; onPageSelected and GuideFragment treat position 2 as the last page, so changing
     * this needs those checks changed too.
     */
    private static final int COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        hideToolBar();

        mPager = (ViewPager) findViewById(R.id.pager);
        mStartBt = (Button) findViewById(R.id.start);
        mStartBt.setOnClickListener(this);
        mAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);

        // Marked as soon as the guide is created, not when the user reaches the start button.
        AppPrefs.markGuideShown(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // NEW_TASK with CLEAR_TASK below clears the existing task, so MainActivity becomes
                // its only activity.
                finish();

                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                intent.putExtra("watch_paired", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Called only when the page changes; the button shows on the third page and is hidden on
        // the others.
        if (position == 2) {
            mStartBt.setVisibility(View.VISIBLE);
        } else {
            mStartBt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    class GuidePagerAdapter extends FragmentPagerAdapter {

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Called only for positions the adapter has no fragment for yet; the position goes
            // into the arguments so that a fragment the system recreates still knows its page.
            return GuideFragment.create(i);
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }

    public static class GuideFragment extends Fragment {
        static final String EXTRA_POSITION = "extra_position";
        /**
         * Stays 0 when there are no arguments, so such a fragment shows the first page.
         */
        int mPosition = 0;

        public static GuideFragment create(int positon) {
            GuideFragment fragment = new GuideFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_POSITION, positon);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mPosition = bundle.getInt(EXTRA_POSITION);
            }

            // Values for page 0; positions 1 and 2 override them below.
            int title = R.string.voice_search;
            int message1 = R.string.voice_search_message1;
            int message2 = R.string.voice_search_message2;
            int pic = R.drawable.pic_yindao_1;
            if (mPosition == 1) {
                pic = R.drawable.pic_yindao_2;
                title = R.string.push_management;
                message1 = R.string.push_introduction;
                message2 = R.string.push_introduction_second;
            } else if (mPosition == 2) {
                pic = R.drawable.pic_yindao_3;
                title = R.string.adundant_apps;
                message1 = R.string.apps_message1;
                // -1 marks that the last page has no second message.
                message2 = -1;
            }
            View view = inflater.inflate(R.layout.view_pager_guide, null);
            view.setBackgroundResource(R.drawable.bg_yindao_1);
            View icon = view.findViewById(R.id.icon);
            icon.setBackgroundResource(pic);
            TextView tv = (TextView) view.findViewById(R.id.title);
            tv.setText(title);
            tv = (TextView) view.findViewById(R.id.message);
            tv.setText(message1);
            // For the last page the second message is made INVISIBLE rather than GONE, so its
            // space in the layout is kept.
            if (message2 != -1) {
                ((TextView) view.findViewById(R.id.second_message)).setText(message2);
            } else {
                ((TextView) view.findViewById(R.id.second_message)).setVisibility(View.INVISIBLE);
            }

            LinearLayout indicator = (LinearLayout) view.findViewById(R.id.indicator);
            // Highlights the dot for this page; the indicator is expected to have a child at every
            // page position.
            View v = indicator.getChildAt(mPosition);
            v.setBackgroundResource(R.drawable.dot_1);

            return view;
        }
    }
}
