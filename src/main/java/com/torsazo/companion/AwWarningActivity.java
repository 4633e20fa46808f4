/*
 * Shows an HTML warning with clickable links before the mode can be turned on. Choosing to enable
 * opens AwDownloadActivity and closes this screen; declining only closes it. A static helper
 * switches compat mode off and sends the restart message five seconds later without needing any
 * activity.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.packagemanager.PackageUpdateService;

import companion.misc.BaseTabActivity;
import companion.misc.HtmlUtils;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;

public class AwWarningActivity extends BaseTabActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_warning);
        getWindow().setBackgroundDrawableResource(R.color.aw_content_bg);
        final TextView warningText = (TextView) findViewById(R.id.aw_text);
        // The text is parsed from HTML and adjusted by HtmlUtils.fixLinks. LinkMovementMethod is
        // what makes the links respond to taps.
        Spanned spanned = Html.fromHtml(getString(R.string.aw_warning_text));
        HtmlUtils.fixLinks(spanned);
        warningText.setText(spanned);
        warningText.setLinksClickable(true);
        warningText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.aw_not_enable_btn).setOnClickListener(this);
        findViewById(R.id.aw_enable_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.aw_enable_btn) {
            launchEnableAwActivity();
            OldTracker.getInstance().trackClick("try_open_aw_mode");
        } else if (id == R.id.aw_not_enable_btn) {
            finish();
        }
    }

    private void launchEnableAwActivity() {
        startActivity(new Intent(this, AwDownloadActivity.class));
        // Finishing here means Back from the download screen does not return to this warning.
        finish();
    }

    /**
     * Turns compat mode off right away and sends the restart five seconds later on the main
     * thread, whatever thread the caller is on. The application context is used for the send, so
     * the runnable does not depend on an activity.
     */
    public static void closeAWMode(Context ctx) {
        PackageUpdateService.setCompatMode(false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingsStore.messageApi.sendMessage(TorsazoClient.getInstance(ctx.getApplicationContext()),
                        "reboot", "/companion/request_restart", new byte[] {1});
            }
        }, 5000);
    }
}
