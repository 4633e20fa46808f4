/*
 * Lists the kinds of app-store query a view reports through getQueryType, such as APP_MINE or
 * APP_LIST.
 */
package com.torsazo.companion.appstore.controllers;

public enum AppQueryType {
    APP_LIST,
    APP_DETAIL,
    APP_DISCOVER,
    APP_SEARCH_MAIN,
    APP_SEARCH_RESULT,
    APP_LOCAL_LIST,
    APP_DOWNLOAD_LIST,
    APP_MINE,
    APP_HOME_PAGE,
    APP_MINE_TIP,
    APP_COMMENT,
}
