package com.torsazo.companion.appstore.controllers;

/**
 * A screen that holds a store list page (AppStoreListActivity).
 */
public interface AppListView2 {
    void showError(String error);

    void setLoading(boolean loading);

    void setEmptyState(boolean empty);

    AppQueryType getQueryType();

    String getVersionKey();

    void setController(AppFilterState controller);

    boolean isCacheEnabled();

    void setFooterVisible(boolean visible);
}
