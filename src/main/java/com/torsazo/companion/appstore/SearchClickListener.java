package com.torsazo.companion.appstore;

import android.view.View;
import android.widget.TextView;

/**
 * The search screen's buttons: search, load the history and tags again, clear the history; a tag
 * chip searches its text (the menu button has no target).
 */
class SearchClickListener implements View.OnClickListener {
    private final AppSearchActivity activity;

    SearchClickListener(AppSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_query) {
            activity.submitSearch();
        } else if (id == R.id.refresh_history_btn) {
            activity.controller.loadSearchMain(activity);
        } else if (id == R.id.clear_search_histroy_btn) {
            activity.controller.clearSearchHistory(activity);
        } else if (id == View.NO_ID && v instanceof TextView) {
            activity.searchInput.setText(((TextView) v).getText());
            activity.submitSearch();
        }
    }
}
