package com.torsazo.companion.appstore;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryItemClickListener;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryState;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryViewPager;

/**
 * The gallery's pages: one image a URL of the screen's list, a tap on it goes to the listener;
 * the page shown is the pager's galleryState.
 */
class BigPictureAdapter extends PagerAdapter {
    private final BigPictureActivity activity;
    private final GalleryItemClickListener listener;

    BigPictureAdapter(Context context, GalleryItemClickListener listener) {
        this.activity = (BigPictureActivity) context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return activity.imageUrls == null ? 0 : activity.imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        GalleryState page = new GalleryState(activity);
        page.setImageUrl(activity.imageUrls.get(position), CompanionApplication.getInstance().appImageLoader);
        page.setOnClickListener(v -> listener.onItemClick(v, position));
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        ((GalleryViewPager) container).galleryState = (GalleryState) object;
    }
}
