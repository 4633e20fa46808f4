package com.torsazo.companion.appstore.controllers;

import com.torsazo.companion.appstore.entity.AppTag;

import java.util.List;

/**
 * The search screen: the search history, the store's tags and the live hints.
 */
public interface SearchView {
    void showError(String error);

    void setLoading(boolean loading);

    void setEmptyState(boolean empty);

    AppQueryType getQueryType();

    String getVersionKey();

    void setController(AppFilterState controller);

    boolean isCacheEnabled();

    void showHistory(List<String> searchHistory);

    void showSuggestions(List<AppTag> tags);

    void showResults(List<String> searchHints);
}
