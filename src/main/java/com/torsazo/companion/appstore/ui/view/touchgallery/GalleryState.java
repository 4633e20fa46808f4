package com.torsazo.companion.appstore.ui.view.touchgallery;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The image of a gallery page, shown whole: it is at both edges, so the pager pages freely.
 */
public class GalleryState extends NetworkImageView {
    public boolean atLeftEdge = true;
    public boolean atRightEdge = true;

    public GalleryState(Context context) {
        super(context);
    }

    public boolean allowsPaging() {
        return atLeftEdge && atRightEdge;
    }
}
