package com.torsazo.companion.appstore.controllers;

/**
 * My apps: the counts of the apps put on the watch through the store and of the downloads under
 * way.
 */
public interface AppQueryView {
    void setRefreshing(boolean refreshing);

    void showError(String text);

    void setEditMode(boolean editMode);

    AppQueryType getQueryType();

    String getQueryText();

    void onFilterChanged(AppFilterState filter);

    boolean isEmpty();

    void setMineCount(int mineCount);

    void setDownloadCount(int downloadCount);
}
