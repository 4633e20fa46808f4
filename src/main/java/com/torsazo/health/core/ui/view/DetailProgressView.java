package com.torsazo.health.core.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import companion.misc.HealthProgressDrawable;
import companion.misc.R;

/**
 * The day's rings, outermost first: steps (1), exercise minutes (2) and active hours (4), each a
 * HealthProgressDrawable styled by its ProgressDrawable style.
 */
public class DetailProgressView extends View {
    private final HealthProgressDrawable[] rings;
    private final int space;

    public DetailProgressView(Context context) {
        this(context, null);
    }

    public DetailProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rings = new HealthProgressDrawable[] {
                new HealthProgressDrawable(context, null, 0, R.style.ProgressDrawable_Step),
                new HealthProgressDrawable(context, null, 0, R.style.ProgressDrawable_Exercise),
                new HealthProgressDrawable(context, null, 0, R.style.ProgressDrawable_Active)};
        space = getResources().getDimensionPixelSize(R.dimen.health_detail_progress_space);
    }

    /**
     * Sets the percent of one ring: which is 1 for steps, 2 for exercise, 4 for active hours; anim
     * lets the ring grow to it.
     */
    public void setProgress(int which, int percent, boolean anim) {
        HealthProgressDrawable ring = ring(which);
        ring.setPercent(percent);
        if (anim) {
            ring.startAnimation();
        }
        invalidate();
    }

    private HealthProgressDrawable ring(int which) {
        switch (which) {
            case 1:
                return rings[0];
            case 2:
                return rings[1];
            case 4:
                return rings[2];
            default:
                throw new IllegalArgumentException("ring " + which);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Each ring's arc runs on its bounds, so half a stroke is kept free outside the outer one.
        int inset = (int) (rings[0].getStrokeWidth() / 2);
        boolean animating = false;
        for (HealthProgressDrawable ring : rings) {
            ring.setBounds(left + inset, top + inset, left + size - inset, top + size - inset);
            if (ring.isAnimating()) {
                ring.updateAnimation();
                animating = true;
            }
            ring.draw(canvas);
            inset += (int) ring.getStrokeWidth() + space;
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
