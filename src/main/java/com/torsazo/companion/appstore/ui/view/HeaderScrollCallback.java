package com.torsazo.companion.appstore.ui.view;

import android.view.View;

/**
 * Asked by HeaderScrollView whether the page below the header is at its top.
 */
public interface HeaderScrollCallback {
    boolean onTabLongClick(View v);
}
