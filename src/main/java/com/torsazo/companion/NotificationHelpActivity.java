/*
 * Shows a help page picked by the "pos" intent extra, with one layout for each position constant,
 * and takes its title from the "title" extra or falls back to a default string. Only the SMS page
 * handles clicks: its two tip texts open NotificationHelpMoreActivity with a "settings" extra of 0
 * or 1, which selects the SMS instructions that screen lists. A missing position finishes the
 * activity.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import companion.misc.BaseTabActivity;

public class NotificationHelpActivity extends BaseTabActivity implements View.OnClickListener {
    public static final String TITLE = "title";
    public static final String POS = "pos";

    public static final int SMS_POS = 0;
    public static final int QQ_POS = 1;
    public static final int SKIP_POS = 2;
    public static final int QUICK_CARD_MUSIC_POS = 3;
    public static final int PRIVACY_POS = 4;

    /**
     * -1 means no position was given; onCreate sets the value and initView reads it afterwards.
     */
    private int pos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pos = intent.getIntExtra(POS, -1);
        if (pos != -1) {
            switch (pos) {
                case SMS_POS:
                    setContentView(R.layout.activity_notification_help_sms);
                    break;
                case QQ_POS:
                    setContentView(R.layout.activity_notification_help_qq);
                    break;
                case SKIP_POS:
                    setContentView(R.layout.activity_notification_help_skip);
                    break;
                case QUICK_CARD_MUSIC_POS:
                    setContentView(R.layout.activity_quickcard_music_help);
                    break;
                case PRIVACY_POS:
                    setContentView(R.layout.activity_privacy_help);
                    break;
            }
        } else {
            finish();
        }

        initView();
    }

    private void initView() {
        String title = getIntent().getStringExtra(TITLE);
        if (TextUtils.isEmpty(title)) {
            setTitle(R.string.notification_use_help);
        } else {
            setTitle(title);
        }

        // The tip views exist only in the SMS layout, so the lookups and listeners are limited to
        // that position.
        if (pos == SMS_POS) {
            TextView smsTip1TV = (TextView) findViewById(R.id.sms_help_tip_one_tv);
            TextView smsTip2TV = (TextView) findViewById(R.id.sms_help_tip_two_tv);

            smsTip1TV.setOnClickListener(this);
            smsTip2TV.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sms_help_tip_one_tv:
                // 0 and 1 match SMS_POS_ITEM_ONE and SMS_POS_ITEM_TWO in
                // NotificationHelpMoreActivity.
                startItemActivity(0);
                break;

            case R.id.sms_help_tip_two_tv:
                startItemActivity(1);
                break;
        }
    }

    private void startItemActivity(int settings) {
        Intent i = new Intent();
        i.setClass(this, NotificationHelpMoreActivity.class);
        // The "settings" key must match the one NotificationHelpMoreActivity reads in initView.
        i.putExtra("settings", settings);
        startActivity(i);
    }
}
