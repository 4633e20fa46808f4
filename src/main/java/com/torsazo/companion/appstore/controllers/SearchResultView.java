package com.torsazo.companion.appstore.controllers;

import com.torsazo.companion.appstore.entity.AppInfo;

import java.util.List;

/**
 * The results of a search (SearchFragment).
 */
public interface SearchResultView {
    AppQueryType getQueryType();

    void onResultsLoaded(List<AppInfo> results);

    boolean isEmpty();

    void onItemAdded(AppInfo item);

    void onItemRemoved(AppInfo item);

    String getQueryText();

    void showError(String errorMsg);

    void releaseData();

    void setController(AppFilterState controller);
}
