/*
 * Wraps subclass layouts in the title-bar template. The template becomes the real content view,
 * its title bar starts hidden, and the setContentView overloads add views to the template's
 * content frame. Start and stop notify the application's lifecycle detector and AnalyticsReporter.
 */
package com.torsazo.companion.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;

import companion.misc.AnalyticsReporter;

/**
 * Same title-bar template and content frame as BaseActivity, but with no action bar field and no
 * OldTracker events. Pages are reported by simple class name rather than full name.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private ImageView titlebarBack;
    private LinearLayout titlebar;
    private View titleLine;
    private TextView titlebarTitle;
    private FrameLayout contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bypasses this class's override, which would otherwise inflate into a content frame that
        // is not yet bound.
        super.setContentView(R.layout.template_titlebar_text);
        initView();
    }

    private void initView() {
        titlebarBack = (ImageView) findViewById(R.id.titlebar_back);
        titlebarTitle = (TextView) findViewById(R.id.titlebar_title);
        titlebar = (LinearLayout) findViewById(R.id.titlebar);
        titleLine = findViewById(R.id.view_line);
        titlebarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title bar and its line are hidden by default.
        hideTitleBar();
        // Bound during onCreate, so subclass layouts can be set only after super.onCreate has run.
        contentView = (FrameLayout) findViewById(R.id.framelayout_contentview);
    }

    /**
     * 设置子页面布局
     */
    @Override
    public void setContentView(int layoutResID) {
        // The layout is attached under the frame rather than replacing the template, so the title
        // bar stays in the view tree.
        LayoutInflater.from(this).inflate(layoutResID, contentView);
    }

    @Override
    public void setContentView(View view) {
        contentView.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView.addView(view, params);
    }

    public void hideTitleBar() {
        titleLine.setVisibility(View.GONE);
        titlebar.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((CompanionApplication) getApplication()).appLifecycleDetector.onActivityStart();
        // Pages are named by simple class name, so two activities with the same simple name in
        // different packages report as one page.
        AnalyticsReporter.onPageStart(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((CompanionApplication) getApplication()).appLifecycleDetector.onActivityStop();
        AnalyticsReporter.onPageEnd(this, this.getClass().getSimpleName());
    }
}
