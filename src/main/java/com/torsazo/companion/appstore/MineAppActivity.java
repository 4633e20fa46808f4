/*
 * Shows a two-page screen with a tab strip and a pager holding a mine page and a download page,
 * each backed by an AppCategory handed to AppPagerAdapter. onCreate wires the title return button
 * and three tab layouts to one shared click listener, styles the strip, and attaches a page-change
 * listener that receives this activity. While resumed, the activity is registered with the
 * controller as an AppQueryView of type APP_MINE. setMineCount and setDownloadCount turn counts
 * into the two badges.
 */
package com.torsazo.companion.appstore;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.controllers.AppQueryView;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.ui.adapter.AppPagerAdapter;
import com.torsazo.health.companion.ui.PageTabStrip;

import java.util.ArrayList;

public class MineAppActivity extends AppBaseActivity implements AppQueryView {
    /**
     * One listener instance, built with this activity, serves the return button and all three tab
     * layouts.
     */
    private View.OnClickListener clickListener = new MineAppClickListener(this);
    /**
     * These four views are package-private, unlike the badges, so other classes in this package
     * can reach them.
     */
    TextView mineTabText;
    TextView downloadTabText;
    ViewPager viewPager;
    PageTabStrip tabStrip;
    private AppPagerAdapter pagerAdapter;
    private TextView mineBadge;
    private TextView downloadBadge;

    @Override
    protected int getLayoutId() {
        return R.layout.appstore_activity_mine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.appstore_title_return).setOnClickListener(clickListener);
        mineTabText = (TextView) findViewById(R.id.mine_tab);
        downloadTabText = (TextView) findViewById(R.id.download_tab);

        mineBadge = (TextView) findViewById(R.id.mine_badge);
        downloadBadge = (TextView) findViewById(R.id.download_badge);

        findViewById(R.id.layout_mine_tab_mine).setOnClickListener(clickListener);
        findViewById(R.id.layout_mine_tab_download).setOnClickListener(clickListener);
        findViewById(R.id.layout_mine_tab_setting).setOnClickListener(clickListener);

        tabStrip = (PageTabStrip) findViewById(R.id.tabStrip_mine);
        tabStrip.setSelectedIndicatorColor(getResources().getColor(R.color.textColorGrey));
        // Converts 2 dip to pixels for the current density, so at density 3.0 the indicator is 6
        // px high; the cast truncates any fraction.
        tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        tabStrip.setDividerColor(getResources().getColor(R.color.textColorWhite));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
        // List order sets page order: the first category becomes page 0 and the second becomes
        // page 1.
        ArrayList<AppCategory> categories = new ArrayList<>();
        categories.add(new AppCategory(0x7ffffffe, "我的应用"));
        categories.add(new AppCategory(0x7ffffffd, "下载列表"));
        pagerAdapter.setCategories(categories);
        viewPager.setAdapter(pagerAdapter);

        // The pager already starts on page 0, so setCurrentItem(0) may not fire the page-change
        // listener; the tab colors for page 0 are therefore set here.
        mineTabText.setTextColor(getResources().getColor(R.color.titleBackgroundOrange));
        downloadTabText.setTextColor(getResources().getColor(R.color.textColorNormal));

        viewPager.setOnPageChangeListener(new MineAppPageChangeListener(this));
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts only from resume to pause, and onPause undoes it before the base
        // class pauses.
        getController().registerView(this);
    }

    @Override
    protected void onPause() {
        getController().unregisterView(this);
        super.onPause();
    }

    @Override
    public void setRefreshing(boolean refreshing) {

    }

    @Override
    public void showError(String text) {

    }

    @Override
    public void setEditMode(boolean editMode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_MINE;
    }

    @Override
    public String getQueryText() {
        return null;
    }

    @Override
    public void onFilterChanged(AppFilterState filter) {
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setMineCount(int mineCount) {
        // Only positive counts show the badge; zero or a negative count hides it with GONE so it
        // takes no space. A count of 3 shows the text "3".
        if (mineCount > 0) {
            mineBadge.setVisibility(View.VISIBLE);
            mineBadge.setText(String.valueOf(mineCount));
        } else {
            mineBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDownloadCount(int downloadCount) {
        // Same rule as the mine badge: visible with the number only when the count is above zero.
        if (downloadCount > 0) {
            downloadBadge.setVisibility(View.VISIBLE);
            downloadBadge.setText(String.valueOf(downloadCount));
        } else {
            downloadBadge.setVisibility(View.GONE);
        }
    }

}
