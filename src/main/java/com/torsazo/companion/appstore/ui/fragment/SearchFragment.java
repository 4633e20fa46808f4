/*
 * Shows app search results as an APP_SEARCH_RESULT view whose query text is the current keyword.
 * setKeyword stores the keyword and starts a search through the controller at once, and
 * onLoadRequested reruns it with reloadSearch. onResultsLoaded, the SearchResultView callback,
 * fills the AppListAdapter and hides the progress indicator. The fragment attaches to the
 * controller on resume, recycles the loaded results on pause, and offsets scroll positions by one
 * header row as the app list does.
 */
package com.torsazo.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torsazo.companion.appstore.R;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.controllers.SearchResultView;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.AppListAdapter;
import com.torsazo.watch.common.CollectionUtils;

import java.util.List;

public class SearchFragment extends BaseListFragment
        implements SearchResultView {
    private String keyword;
    private List<AppInfo> results;
    private AppListAdapter adapter;
    boolean loading = false;

    @Override
    public void onItemClick(final AbsListView listview, View v, int position, long id) {
        onListItemClick((ListView) listview, v, position, id);
    }

    @Override
    protected AbsListView createListView(Context context, LayoutInflater inflater) {
        return buildListView(context, inflater);
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_SEARCH_RESULT;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // The search starts immediately and getController is called without a hasController check,
        // so a controller must already be available when the keyword is set.
        getController().search(keyword, this);
    }

    @Override
    public void onResultsLoaded(List<AppInfo> results) {
        // An empty or null result only changes the empty text; the adapter still receives the
        // list, and progress is hidden in both cases.
        if (results == null || results.size() == 0) {
            setEmptyText("搜索结果为空");
        }
        this.results = results;
        adapter.setController(getController());
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
        // Progress is hidden only after the adapter has been updated, so the list is filled when
        // the indicator goes.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        attachController();
    }

    @Override
    public void onPause() {
        // Results are recycled before the base class pauses; the next load refills the adapter.
        releaseData();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added as a non-selectable header before the adapter is set, as in the app list, which
        // shifts positions by one.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.item_app_footer, null);
        ((ListView) getAbsListView()).addHeaderView(footer, null, false);

        adapter = new AppListAdapter(getActivity(), this);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected ListView buildListView(Context context, LayoutInflater inflater) {
        return (ListView) inflater.inflate(R.layout.fragment_list_appstore, null);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The first row is the header view, not an app item.
        if (firstVisibleItem > 0) {
            firstVisibleItem -= 1;
        }
        // With firstVisibleItem 3 and visibleItemCount 5, the adapter gets firstVisible 2 and
        // lastVisible 7.
        if (adapter != null) {
            adapter.firstVisible = firstVisibleItem;
            adapter.lastVisible = firstVisibleItem + visibleItemCount;
        }
    }

    @Override
    public void onItemAdded(AppInfo item) {
        if (adapter != null) {
            adapter.addItem(item);
        }
    }

    @Override
    public void onItemRemoved(AppInfo item) {
        if (adapter != null) {
            adapter.removeItem(item);
        }
    }

    @Override
    protected boolean onLoadRequested() {
        if (hasController()) {
            // Reruns the search with the stored keyword, which is null if setKeyword was never
            // called; returns false without a controller.
            getController().reloadSearch(keyword, this);
            return true;
        }
        return false;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo item = (AppInfo) l.getItemAtPosition(position);
        // Only items with a package name open the detail screen; others ignore the tap.
        if (hasController() && item.packageName != null) {
            getController().openAppDetail(item, null);
        }
    }

    @Override
    public void showError(String errorMsg) {
        super.showError(errorMsg);
    }

    @Override
    public String getQueryText() {
        return keyword;
    }

    @Override
    public void releaseData() {
        // Each result entry is recycled before base release, and nothing is recycled for a null or
        // empty list.
        if (!CollectionUtils.isEmpty(results)) {
            AppInfo.recycleAll(results);
        }
        super.releaseData();
    }

}
