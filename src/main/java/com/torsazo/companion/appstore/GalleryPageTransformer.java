package com.torsazo.companion.appstore;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Gallery pages fade as they slide away.
 */
class GalleryPageTransformer implements ViewPager.PageTransformer {
    GalleryPageTransformer(BigPictureActivity activity) {
    }

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
