package com.torsazo.companion.appstore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.DetailPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Related page of the detail screen: the store's apps of the same category; a tap opens that
 * app's detail.
 */
public class RelatedFragment extends Fragment implements DetailPagerAdapter.Page,
        DetailPagerAdapter.Scrollable, AppFilterState.AppsCallback, AdapterView.OnItemClickListener {
    private ListView list;
    private ArrayAdapter<String> adapter;
    private final List<AppInfo> apps = new ArrayList<>();

    public RelatedFragment() {
    }

    public RelatedFragment(String appId) {
        Bundle args = new Bundle();
        args.putString("_id", appId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppFilterState loader = ((AppDetailActivity) getActivity()).loader;
        if (loader != null && apps.isEmpty()) {
            loader.loadRelatedApps(getArguments().getString("_id"), this);
        }
    }

    @Override
    public void onApps(List<AppInfo> related) {
        apps.clear();
        apps.addAll(related);
        if (adapter != null) {
            adapter.clear();
            for (AppInfo app : related) {
                adapter.add(app.detail.getName());
            }
        }
    }

    @Override
    public void onError(String error) {
        apps.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppFilterState loader = ((AppDetailActivity) getActivity()).loader;
        if (loader != null) {
            loader.openAppDetail(apps.get(position), view);
        }
    }

    @Override
    public DetailPagerAdapter.Scrollable getScrollable() {
        return this;
    }

    @Override
    public boolean isScrollTop() {
        return list == null || list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
    }

    @Override
    public void scrollToTop() {
        if (list != null) {
            list.setSelection(0);
        }
    }
}
