package com.torsazo.companion.appstore.controllers;

import android.view.View;

import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;

import java.util.List;

/**
 * What the store's controller offers the view it is handed to: open an app, load, comment and
 * install (the install control of NetAppButton and of the app rows).
 */
public class AppFilterState {
    /** The answer of a load of apps. */
    public interface AppsCallback {
        void onApps(List<AppInfo> apps);

        void onError(String error);
    }

    private final AppMainController controller;

    AppFilterState(AppMainController controller) {
        this.controller = controller;
    }

    public void showAppDetail(AppInfo app, View from) {
        openAppDetail(app, from);
    }

    public void openAppDetail(AppInfo app, View from) {
        controller.openAppDetail(app);
    }

    public void submitComment(AppComment comment, AppRequestListener listener) {
        controller.submitComment(comment, listener);
    }

    public void loadCategories(DiscoverView view) {
        controller.loadCategories(view);
    }

    public void loadAppList(AppListView view) {
        controller.loadAppList(view);
    }

    /** Records the keyword in the search history. */
    public void search(String keyword) {
        controller.recordSearch(keyword);
    }

    public void search(String keyword, SearchResultView view) {
        controller.search(keyword, view);
    }

    public void reloadSearch(String keyword, SearchResultView view) {
        controller.search(keyword, view);
    }

    public void loadSearchHints(String text, SearchView view) {
        controller.loadSearchHints(text, view);
    }

    public void loadSearchMain(SearchView view) {
        controller.loadSearchMain(view);
    }

    public void clearSearchHistory(SearchView view) {
        controller.clearSearchHistory(view);
    }

    public void loadRelatedApps(String appId, AppsCallback callback) {
        controller.loadRelated(appId, callback);
    }

    public void install(AppInfo app) {
        controller.install(app);
    }
}
