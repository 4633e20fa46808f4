/*
 * Explanation screen for smart push that sets its title when an action bar exists and hands clicks
 * on the got-it view to InfoActivityClickListener.
 */
package com.torsazo.companion.smartpush;

import android.os.Bundle;

import com.torsazo.companion.R;
import com.torsazo.companion.base.BaseActivity;

import mms.InfoActivityClickListener;

public class SmartPushInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_push_info);

        if (mActionBar != null) {
            mActionBar.setTitle(R.string.smart_push_info_title);
        }

        findViewById(R.id.got_it).setOnClickListener(new InfoActivityClickListener(this));
    }

}
