package com.torsazo.companion.appstore.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.ui.fragment.AppListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One app list page per category, titled with the category's name.
 */
public class AppPagerAdapter extends FragmentPagerAdapter {
    private final List<AppCategory> categories = new ArrayList<>();

    public AppPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setCategories(List<AppCategory> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

    @Override
    public Fragment getItem(int position) {
        AppListFragment page = new AppListFragment();
        page.setCategory(String.valueOf(categories.get(position).id));
        return page;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).name;
    }
}
