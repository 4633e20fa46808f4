/*
 * Gives every subclass a shared frame. The title-bar template becomes the real content view, its
 * title bar starts hidden, and each layout a subclass passes to setContentView goes inside the
 * template's content frame. Lifecycle callbacks report page create, start, stop and destroy to
 * OldTracker under the full class name. Start and stop are also sent to AnalyticsReporter and the
 * application's lifecycle detector. The action bar's home item acts as back.
 */
package com.torsazo.companion.base;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;

import companion.misc.AnalyticsReporter;
import companion.misc.OldTracker;

public class BaseActivity extends FragmentActivity {

    private ImageView mTitlebarBack;
    private LinearLayout mTitlebar;
    private View mViewLine;
    private FrameLayout contentView;

    public ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly, because this class's own override would inflate into
        // contentView, which is still null here.
        super.setContentView(R.layout.template_titlebar_text);
        initView();

        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_create");
    }

    @Override
    protected void onDestroy() {
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_destroy");
        super.onDestroy();
    }

    private void initView() {
        // getActionBar may return null, which is why subclasses check mActionBar before using it.
        mActionBar = getActionBar();
        mTitlebarBack = (ImageView) findViewById(R.id.titlebar_back);
        mTitlebar = (LinearLayout) findViewById(R.id.titlebar);
        mViewLine = findViewById(R.id.view_line);
        mTitlebarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title bar and its divider line start hidden on every page.
        hideTitleBar();
        // Bound inside onCreate, so subclasses must call super.onCreate before their own
        // setContentView.
        contentView = (FrameLayout) findViewById(R.id.framelayout_contentview);
    }

    @Override
    public void setContentView(int resId) {
        // Inflating with the frame as root attaches the layout to it, so its views can be found
        // through findViewById on the activity.
        LayoutInflater.from(this).inflate(resId, contentView);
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
        mViewLine.setVisibility(View.GONE);
        mTitlebar.setVisibility(View.GONE);
    }

    public ImageView getTitlebarBack() {
        return mTitlebarBack;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((CompanionApplication) getApplication()).appLifecycleDetector.onActivityStart();
        AnalyticsReporter.onPageStart(this, this.getClass().getName());
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_start");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((CompanionApplication) getApplication()).appLifecycleDetector.onActivityStop();
        AnalyticsReporter.onPageEnd(this, this.getClass().getName());
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_stop");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item behaves the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
