/*
 * Shows the About screen: it binds five link rows to one click handler, fills in the app version
 * and picks a region-specific logo. A click on a row opens BrowserActivity with a URL and a title
 * passed as extras. Where a domestic and an overseas URL both exist, AppUtils.isOverseas chooses
 * between them. After the browser activity starts, a click event is recorded with OldTracker.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import companion.misc.AppUtils;
import companion.misc.BaseTabActivity;
import companion.misc.OldTracker;

public class AboutActivity extends BaseTabActivity implements View.OnClickListener {

    /**
     * Forum addresses chosen by region in onClick; only the bbs_web row reads them.
     */
    private static final String CHINA_BBS_URL = "http://bbs.watchmaker.example/";
    private static final String OVERSEA_BBS_URL = "https://www.facebook.com/exampleWatch/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initUi();
    }

    /**
     * All five rows share this activity as their listener, so onClick tells them apart by view id.
     * The logo uses the same overseas check that onClick uses to choose URLs.
     */
    private void initUi() {
        setTitle(R.string.main_menu_about_us);
        findViewById(R.id.home_web).setOnClickListener(this);
        findViewById(R.id.bbs_web).setOnClickListener(this);
        findViewById(R.id.ticwear_weibo).setOnClickListener(this);
        findViewById(R.id.privacy_statement).setOnClickListener(this);
        findViewById(R.id.legal_statement).setOnClickListener(this);
        ((TextView)findViewById(R.id.version_tv)).setText(getAppVersionName());
        ImageView imageview = ((ImageView)findViewById(R.id.img));
        if ( AppUtils.isOverseas(this)) {
            imageview.setImageResource(R.drawable.oversea_about_ticlogo);
        } else {
            imageview.setImageResource(R.drawable.about_ticlogo);
        }
    }

    /**
     * Prefixes the cleaned version with "v", so "2.5.1" becomes "v2.5.1". An empty version gives
     * an empty label rather than a bare "v".
     */
    public String getAppVersionName() {
        String version = AppUtils.getCleanVersionName();
        return version.isEmpty() ? "" : "v" + version;
    }

    @Override
    public void onClick(View v) {
        // Only the five ids bound in initUi are handled; any other id falls through every branch
        // and does nothing.
        int id = v.getId();
        if (id == R.id.home_web) {
            Intent i = new Intent(this, BrowserActivity.class);
            if (AppUtils.isOverseas(this)) {
                i.putExtra("url", "https://en.watchmaker.example/");
            } else {
                i.putExtra("url", "http://watchmaker.example/");
            }
            // The home, forum and social rows pass can_goback=true. The legal and privacy rows
            // leave that extra out entirely.
            i.putExtra("can_goback", true);
            i.putExtra("key_title", getString(R.string.home_web));
            startActivity(i);
            OldTracker.getInstance().trackClick("ticwear_home_page");
        } else if (id == R.id.bbs_web) {
            Intent i = new Intent(this, BrowserActivity.class);
            if (AppUtils.isOverseas(getApplicationContext())) {
                i.putExtra("url", OVERSEA_BBS_URL);
            } else {
                i.putExtra("url", CHINA_BBS_URL);
            }
            i.putExtra("can_goback", true);
            i.putExtra("key_title", getString(R.string.bbs_web));
            startActivity(i);
            OldTracker.getInstance().trackClick("ticwear_forum");
        } else if (id == R.id.ticwear_weibo) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("url", "http://weibo.com/u/1000000000?refer_flag=1001030101_");
            intent.putExtra("can_goback", true);
            intent.putExtra("key_title", getString(R.string.ticwear_weibo));
            startActivity(intent);
            OldTracker.getInstance().trackClick("ticwear_sina_weibo");
        } else if (id == R.id.legal_statement) {
            Intent intent = new Intent(this, BrowserActivity.class);
            if (AppUtils.isOverseas(this)) {
                intent.putExtra("url", "http://watchmaker.example/notices-en.html");
            } else {
                intent.putExtra("url", "http://watchmaker.example/notices.html");
            }
            intent.putExtra("key_title", getString(R.string.legal_notices));
            startActivity(intent);
            OldTracker.getInstance().trackClick("legal_agreement");
        } else if (id == R.id.privacy_statement) {
            Intent intent = new Intent(this, BrowserActivity.class);
            // The privacy URL comes from a string resource, so it follows resource configuration
            // instead of the overseas check.
            intent.putExtra("url", getString(R.string.private_policy_url));
            intent.putExtra("key_title", getString(R.string.privacy_policy));
            startActivity(intent);
            OldTracker.getInstance().trackClick("privacy_agreement");
        }
    }
}
