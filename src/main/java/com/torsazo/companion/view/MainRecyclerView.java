/*
 * RecyclerView whose touch and intercept handlers catch any Throwable thrown by the base class, so
 * it never propagates to the caller.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainRecyclerView extends RecyclerView {

    public MainRecyclerView(Context context) {
        super(context);
    }

    public MainRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRecyclerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ret = false;
        // When super throws, ret stays false, so the event is reported as not consumed, or in the
        // intercept case as not intercepted.
        try {
            ret = super.onTouchEvent(e);
        } catch (Throwable t) {
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(e);
        } catch (Throwable t) {
        }
        return ret;
    }
}
