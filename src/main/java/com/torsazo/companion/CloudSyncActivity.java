/*
 * Shows the cloud sync screen, where the user can read tips or turn cloud sync off. The layout's
 * own toolbar replaces the base class's toolbar, and its back arrow just closes the screen. The
 * close button disables cloud sync, records a tracking click and then finishes. The tips text is
 * read from a string resource and shown as HTML.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.torsazo.log.Properties;

import companion.misc.BaseTabActivity;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;

public class CloudSyncActivity extends BaseTabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync);
        initUi();
    }

    private void initUi() {
        // The base class toolbar is hidden first so that only the layout's toolbar, installed
        // below as the support action bar, is shown.
        hideToolBar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.cloud_sync_title));
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only turned on when an action
        // bar exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The arrow only closes the screen and leaves the cloud sync setting unchanged.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        (findViewById(R.id.close_cloud_sync_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is disabled before the click is tracked and the screen closed, so the
                // setting changes even if tracking fails.
                SettingsStore.cloudSync.disable(TorsazoClient.getInstance());
                Properties properties = new Properties();
                properties.put("from", "companion");
                OldTracker.getInstance().trackClickWithProperties("cs_disable", properties);
                finish();
            }
        });

        // The string resource holds HTML markup, which fromHtml turns into styled text for the
        // TextView.
        Spanned tipsHtml = Html.fromHtml(getString(R.string.cloud_sync_tip_two));
        TextView tipsView = (TextView)findViewById(R.id.cloud_sync_tips);
        tipsView.setText(tipsHtml);
    }
}
