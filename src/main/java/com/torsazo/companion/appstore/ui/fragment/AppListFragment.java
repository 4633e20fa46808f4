/*
 * Lists the apps of one category and reports it to the controller as the query text of an APP_LIST
 * view. The category comes from setCategory or, after recreation, from saved state. onViewCreated
 * binds a loading overlay over the list and its empty view, adds a header row and installs an
 * AppListAdapter. On resume the fragment attaches to the controller, onLoadRequested asks it for
 * loadAppList, and onDataLoaded ends the overlay and fills the adapter. Scroll positions reach the
 * adapter as a visible range, and on pause the loaded AppInfo list is recycled.
 */
package com.torsazo.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torsazo.companion.appstore.R;
import com.torsazo.companion.appstore.controllers.AppListView;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.AppListAdapter;
import com.torsazo.companion.appstore.ui.view.loading.widget.LoadingAnimation;
import com.torsazo.companion.appstore.ui.view.loading.widget.LoadingBinder;
import com.torsazo.companion.appstore.ui.view.loading.widget.LoadingView;
import com.torsazo.watch.common.CollectionUtils;

import java.util.List;

public class AppListFragment extends BaseListFragment
        implements AppListView {
    protected String category;
    private List<AppInfo> appList;
    boolean pendingLoad = false;
    private AppListAdapter adapter;
    private LoadingView loadingView;

    @Override
    public void onItemClick(final AbsListView listview, View v, int position, long id) {
        onListItemClick((ListView) listview, v, position, id);
    }

    @Override
    protected AbsListView createListView(Context context, LayoutInflater inflater) {
        return buildListView(context, inflater);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A category given through setCategory before onCreate takes precedence; the saved value
        // is used only when none was set.
        if (category == null && savedInstanceState != null) {
            category = savedInstanceState.getString("category");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup rootView = (ViewGroup) view;
        loadingView = new LoadingView(rootView.getContext());
        // The overlay covers both the list and its empty view and reports to an
        // AppListLoadListener that holds this fragment.
        LoadingBinder.with(getActivity())
                .attachTo(rootView)
                .targets(getAbsListView(), ((ListView) getAbsListView()).getEmptyView())
                .listener(new AppListLoadListener(this))
                .options(LoadingAnimation.create()
                        .distance(0.2f)
                        .build())
                .setup(loadingView);

        // The inflated footer layout goes in as a list header with isSelectable false, so taps on
        // it are not treated as item clicks. It also shifts list positions by one, which onScroll
        // corrects.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.item_app_footer, null);
        ((ListView) getAbsListView()).addHeaderView(footer, null, false);

        // The header is added before the adapter is set, because on platform versions before 4.4
        // calling addHeaderView after setAdapter throws.
        adapter = new AppListAdapter(getActivity(), this);
        setListAdapter(adapter);

    }

    protected ListView buildListView(Context context, LayoutInflater inflater) {
        return (ListView) inflater.inflate(R.layout.fragment_list_appstore, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachController();
    }

    @Override
    public void onPause() {
        // Loaded items are recycled before the base class pauses, so data loaded earlier is not
        // kept after leaving the screen.
        releaseData();
        super.onPause();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Saves the category under the same key that onCreate reads back.
        if (category != null)
            outState.putString("category", category);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The first row is the header view, not an app item.
        if (firstVisibleItem > 0) {
            firstVisibleItem -= 1;
        }
        // With firstVisibleItem 5 and visibleItemCount 6, the adapter gets firstVisible 4 and
        // lastVisible 10. A value of 0 is left as is.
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
    public String getQueryText() {
        return category;
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_LIST;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition works on the list's own positions, which include the header row.
        AppInfo item = (AppInfo) l.getItemAtPosition(position);
        if (hasController()) {
            getController().openAppDetail(item, null);
        }
    }

    @Override
    protected boolean onLoadRequested() {
        // Returns true only when the load was handed to a controller; without one, nothing is
        // requested and false is returned.
        if (hasController()) {
            getController().loadAppList(this);
            return true;
        }
        return false;
    }

    @Override
    public void showError(String errorMsg) {
        super.showError(errorMsg);
        if (loadingView != null) {
            loadingView.setLoadingComplete();
        }
    }

    @Override
    public void onDataLoaded(List<AppInfo> items) {
        // The overlay is ended on success here and on failure in showError, so it does not stay up
        // either way.
        if (loadingView != null) {
            loadingView.setLoadingComplete();
        }
        // Null or empty results only set the empty text; the same list, possibly null, is still
        // handed to the adapter below.
        if (items == null || items.size() == 0) {
            setEmptyText("结果为空");
        }
        appList = items;
        // The adapter gets the current controller on every load, since the controller is attached
        // again on each resume.
        adapter.setController(getController());
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void releaseData() {
        // Each AppInfo is recycled before the base class releases its own data; nothing is
        // recycled for a null or empty list.
        if (!CollectionUtils.isEmpty(appList)) {
            AppInfo.recycleAll(appList);
        }
        super.releaseData();
    }

}
