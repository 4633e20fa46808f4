package com.torsazo.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppListView;
import com.torsazo.companion.appstore.controllers.SearchResultView;

/**
 * A store list page: the list the subclass makes, its empty (and error) text and a progress; it
 * is attached to the store's controller while resumed.
 */
public abstract class BaseListFragment extends Fragment implements AbsListView.OnScrollListener {
    private AbsListView listView;
    private TextView emptyView;
    private ProgressBar progress;
    private AppFilterState controller;

    protected abstract AbsListView createListView(Context context, LayoutInflater inflater);

    public abstract void onItemClick(AbsListView listview, View v, int position, long id);

    /** Loads the page again; false while no controller is attached. */
    protected abstract boolean onLoadRequested();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout frame = new FrameLayout(context);
        listView = createListView(context, inflater);
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        frame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(listView, view, position, id));
        return frame;
    }

    /** Registers this page with the store's controller, which hands it its AppFilterState. */
    protected void attachController() {
        if (this instanceof AppListView) {
            CompanionApplication.getInstance().getAppMainController().register((AppListView) this);
        } else if (this instanceof SearchResultView) {
            CompanionApplication.getInstance().getAppMainController().register((SearchResultView) this);
        }
    }

    public void setController(AppFilterState controller) {
        this.controller = controller;
    }

    protected boolean hasController() {
        return controller != null;
    }

    protected AppFilterState getController() {
        return controller;
    }

    protected AbsListView getAbsListView() {
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    protected void setEmptyText(CharSequence text) {
        emptyView.setText(text);
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected void hideProgress() {
        setLoading(false);
    }

    public void showError(String errorMsg) {
        setEmptyText(errorMsg);
        hideProgress();
    }

    /** Lets go of the controller until the page is attached again. */
    public void releaseData() {
        if (this instanceof AppListView) {
            CompanionApplication.getInstance().getAppMainController().unregister((AppListView) this);
        } else if (this instanceof SearchResultView) {
            CompanionApplication.getInstance().getAppMainController().unregister((SearchResultView) this);
        }
        controller = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
