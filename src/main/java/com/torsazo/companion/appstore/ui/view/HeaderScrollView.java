package com.torsazo.companion.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The detail screen's header and pages in one scroll: it takes a drag only while the current page
 * is at its top (as the callback says), else the page scrolls itself.
 */
public class HeaderScrollView extends ScrollView {
    private HeaderScrollCallback callback;

    public HeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(HeaderScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callback != null && !callback.onTabLongClick(this)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
