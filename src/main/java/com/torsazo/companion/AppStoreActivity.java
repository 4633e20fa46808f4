/*
 * Shows a screen whose title view closes the activity when tapped; the activity itself handles
 * that click by matching the clicked view's id.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.base.BaseActivity;

public class AppStoreActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2130903130);
        this.mTitle = (TextView) findViewById(2131624363);
        this.mTitle.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the title's id is matched, so a click from any other view is ignored.
        switch (view.getId()) {
            case 2131624363:
                finish();
                return;
            default:
                return;
        }
    }
}
