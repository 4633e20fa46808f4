package com.torsazo.companion.appstore.controllers;

import com.torsazo.companion.appstore.entity.AppInfo;

import java.util.List;

/**
 * A list of apps: a store page (AppListFragment, by its category in getQueryText) or the apps on
 * the watch waiting to be replaced (LocalAppActivity, by its version key). The defaults are for
 * what one kind of list does not show; each list overrides showApps or onDataLoaded.
 */
public interface AppListView {
    void showError(String error);

    default void setLoading(boolean loading) {
    }

    default void setEmptyState(boolean empty) {
    }

    AppQueryType getQueryType();

    default String getVersionKey() {
        return null;
    }

    void setController(AppFilterState controller);

    default boolean isCacheEnabled() {
        return false;
    }

    default void onAppInstalled(AppInfo app) {
    }

    default void onAppRemoved(AppInfo app) {
    }

    default void showApps(List<AppInfo> apps) {
        onDataLoaded(apps);
    }

    default void onDataLoaded(List<AppInfo> apps) {
        showApps(apps);
    }

    default boolean isEmpty() {
        return false;
    }

    default void onItemAdded(AppInfo item) {
    }

    default void onItemRemoved(AppInfo item) {
    }

    default String getQueryText() {
        return null;
    }

    default void releaseData() {
    }
}
