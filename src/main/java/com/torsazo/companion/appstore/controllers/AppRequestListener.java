package com.torsazo.companion.appstore.controllers;

import com.torsazo.companion.appstore.entity.AppInfo;

/**
 * A screen that shows one app (by getAppId): the controller hands it its AppFilterState, loads
 * the app and reports its download and install.
 */
public interface AppRequestListener {
    void showError(String error);

    void showLoading(boolean show);

    void onRefreshed(boolean success);

    AppQueryType getQueryType();

    String getAppId();

    void setLoader(AppFilterState loader);

    boolean isLoadMore();

    void onAppLoaded(AppInfo app);

    void onAppRefreshed(AppInfo app);

    void onAppStatusChanged(AppInfo app);

    void onAppProgress(AppInfo app);
}
