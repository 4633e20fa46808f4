package com.torsazo.companion.appstore.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.torsazo.companion.appstore.R;

import java.util.List;

/**
 * The live hints of the search box, one keyword a row.
 */
public class SearchResultAdapter extends ArrayAdapter<String> {
    public SearchResultAdapter(Context context) {
        super(context, R.layout.item_search_suggestion);
    }

    /** The hints shown; null shows none. */
    public void setData(List<String> hints) {
        setNotifyOnChange(false);
        clear();
        if (hints != null) {
            addAll(hints);
        }
    }
}
