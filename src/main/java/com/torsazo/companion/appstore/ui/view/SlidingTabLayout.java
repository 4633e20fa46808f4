package com.torsazo.companion.appstore.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of its ViewPager, titled with the page titles; a tap
 * selects the page, and the tab of the page shown is marked.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /** Told of a tab tapped, before its page is shown. */
    public interface TabListener {
        void onTabSelected(int position);
    }

    private final LinearLayout strip;
    private ViewPager viewPager;
    private TabListener tabListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    public void setTabListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    /** Makes the tabs again from the pager's pages. */
    public void populateTabStrip() {
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(v -> {
                if (tabListener != null) {
                    tabListener.onTabSelected(position);
                }
                viewPager.setCurrentItem(position);
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? Color.WHITE : Color.argb(0xB3, 0xFF, 0xFF, 0xFF));
        }
        if (position < strip.getChildCount()) {
            smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
        }
    }
}
