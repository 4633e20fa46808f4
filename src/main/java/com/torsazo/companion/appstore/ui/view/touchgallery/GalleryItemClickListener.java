package com.torsazo.companion.appstore.ui.view.touchgallery;

import android.view.View;

/**
 * A tap on a gallery page.
 */
public interface GalleryItemClickListener {
    void onItemClick(View view, int position);
}
