package com.torsazo.companion.appstore;

import android.view.View;
import android.widget.TextView;

/**
 * A history row searches its keyword again.
 */
class ResultItemClickListener implements View.OnClickListener {
    private final AppSearchActivity activity;

    ResultItemClickListener(AppSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TextView keyword = (TextView) v.findViewById(R.id.tv_history_content);
        activity.searchInput.setText(keyword.getText());
        activity.submitSearch();
    }
}
