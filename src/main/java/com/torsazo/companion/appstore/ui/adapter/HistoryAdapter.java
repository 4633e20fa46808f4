package com.torsazo.companion.appstore.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.torsazo.companion.appstore.R;

/**
 * Rows of past search keywords.
 */
public class HistoryAdapter extends ArrayAdapter<String> {
    public HistoryAdapter(Context context) {
        super(context, R.layout.item_search_history, R.id.tv_history_content);
    }
}
