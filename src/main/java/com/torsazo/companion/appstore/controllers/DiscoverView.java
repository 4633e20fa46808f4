package com.torsazo.companion.appstore.controllers;

import com.torsazo.companion.appstore.entity.AppCategory;

import java.util.List;

/**
 * The store home: it shows the store's categories.
 */
public interface DiscoverView {
    void showError(String error);

    void setLoading(boolean loading);

    void setEmptyState(boolean empty);

    AppQueryType getQueryType();

    String getVersionKey();

    void setController(AppFilterState controller);

    boolean isCacheEnabled();

    void showCategories(List<AppCategory> categories);

    void setFooterVisible(boolean visible);
}
