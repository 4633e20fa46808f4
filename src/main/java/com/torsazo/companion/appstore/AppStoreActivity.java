/*
 * Hosts the app store home: a tab strip bound to a pager whose pages come from the category list
 * the controller pushes through showCategories. The screen registers with the controller on resume
 * and unregisters on pause. In between, setLoading, showError and showCategories switch which of
 * the progress bar, the error text and the content with the pager is visible. onPause stores the
 * selected page, so the next showCategories call reopens it. A runnable posted 500 ms after
 * creation, and an intent extra that opens MineAppActivity, are the other paths into the screen.
 */
package com.torsazo.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.controllers.DiscoverView;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.ui.adapter.AppPagerAdapter;
import com.torsazo.companion.appstore.ui.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class AppStoreActivity extends AppBaseActivity implements DiscoverView {
    View backButton;


    private ProgressBar progressBar;
    private TextView errorText;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private AppPagerAdapter pagerAdapter;
    private TextView titleText;
    private View emptyView;
    private View contentView;

    /**
     * Index of the page shown at the last pause. It starts at 0, the fixed first tab.
     */
    private int currentTab = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = (TextView) findViewById(R.id.appstore_title);
        titleText.setText(R.string.title_appstore);
        titleText.setOnClickListener(clickListener);
        View menuButton = findViewById(R.id.app_menu_button);
        menuButton.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.appstore_progress);
        backButton = findViewById(R.id.appstore_back);
        backButton.setOnClickListener(clickListener);
        errorText = (TextView) findViewById(R.id.appstore_error);
        errorText.setOnClickListener(clickListener);
        viewPager = (ViewPager) findViewById(R.id.appstore_pager);
        emptyView = findViewById(R.id.appstore_loading_more);
        contentView = findViewById(R.id.appstore_content);
        pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) findViewById(R.id.appstore_tab);
        tabLayout.setViewPager(viewPager);
        tabLayout.setTabListener(new TabSelectListener(this));
        // Builds the strip now, before any categories arrive. showCategories builds it again once
        // the adapter has pages.
        tabLayout.populateTabStrip();
        // Posted through a view, so it runs on the main thread about 500 ms after creation.
        backButton.postDelayed(new DelayedLoadRunnable(this), 500);
    }

    @Override
    protected void onIntentReceived(Intent intent, ActivityIntentHandler handler) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("entry_key")) {
                Object value = bundle.getString("entry_key");
                if ("nav_mine".equals(value)) {
                    Intent appIntent = new Intent();
                    appIntent.setClass(this, MineAppActivity.class);
                    startActivity(appIntent);
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.appstore;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the tab strip background to full opacity, 255 on the 0 to 255 alpha scale, on
        // every resume.
        tabLayout.getBackground().setAlpha(255);
        getController().register(this);
    }


    @Override
    protected void onPause() {
        getController().unregister(this);
        super.onPause();
        // Read after unregistering, so it holds the page the user left on.
        currentTab = viewPager.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showError(String s) {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    @Override
    public void setLoading(boolean b) {
        if (b) {
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEmptyState(boolean b) {

    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_DISCOVER;
    }

    @Override
    public String getVersionKey() {
        return null;
    }

    AppFilterState controller;

    @Override
    public void setController(AppFilterState controller) {
        this.controller = controller;
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    private View.OnClickListener clickListener = new NavClickListener(this);

    @Override
    public void showCategories(List<AppCategory> categories) {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        // Copies the list, so inserting the fixed entry leaves the controller's list untouched.
        List<AppCategory> list = new ArrayList<>(categories);
        // Prepends a fixed category with id Integer.MAX_VALUE, so three categories from the
        // controller give four pages with this one first.
        list.add(0, new AppCategory(Integer.MAX_VALUE, "首页"));
        pagerAdapter.setCategories(list);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.populateTabStrip();
        // Restores the saved page after the adapter update. ViewPager clamps an index past the new
        // page count to the last page.
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public void setFooterVisible(boolean b) {
        emptyView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

}
