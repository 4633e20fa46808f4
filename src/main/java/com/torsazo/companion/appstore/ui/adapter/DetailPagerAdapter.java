package com.torsazo.companion.appstore.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the detail screen, in the order they are added.
 */
public class DetailPagerAdapter extends FragmentPagerAdapter {
    /** A page with a scrolling content. */
    public interface Page {
        Scrollable getScrollable();
    }

    public interface Scrollable {
        boolean isScrollTop();

        void scrollToTop();
    }

    private final List<Fragment> pages = new ArrayList<>();

    public DetailPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment page) {
        pages.add(page);
    }

    public Page getPage(int position) {
        return (Page) pages.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
