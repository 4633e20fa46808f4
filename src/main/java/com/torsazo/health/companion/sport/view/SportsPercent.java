/*
 * Draws a percentage as a filled pie slice over a translucent full disc, both centred and sized to
 * the smaller of the view's width and height. setPercent stores the value and requests a redraw.
 * Each onDraw recomputes the bounds, then paints the disc before the slice so the slice stays on
 * top.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import companion.misc.R;

public class SportsPercent extends View {
    private Paint fillPaint;

    /**
     * Alpha out of 255 for the background disc.
     */
    private int backgroundAlpha = 80;
    private int percent;

    private RectF arcBounds = new RectF();

    public SportsPercent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    public SportsPercent(Context context) {
        // The shorter constructors chain to the three-argument one, which prepares the paint.
        this(context, null);
    }

    public SportsPercent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_start));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateArcBounds();
        drawBackgroundCircle(canvas);
        drawArc(canvas);
    }

    private void updateArcBounds() {
        int w = getWidth();
        int h = getHeight();
        float d = getDiameter();
        // Square bounds centred in the view, so the slice stays circular in a non-square view.
        arcBounds = new RectF(w / 2 - d / 2, h / 2 - d / 2, w / 2 + d / 2, h / 2 + d / 2);
    }

    private void drawBackgroundCircle(Canvas canvas) {
        fillPaint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_start));
        // Alpha is set after setColor because setColor replaces the paint's alpha with the
        // colour's own.
        fillPaint.setAlpha(backgroundAlpha);
        float radius = getRadius();
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, fillPaint);
    }

    private void drawArc(Canvas canvas) {
        fillPaint.setAlpha(255);
        fillPaint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_end));
        // Sweep starts at angle 0 and uses integer arithmetic. For example, 25 gives 90 degrees
        // and 33 gives 118.
        canvas.drawArc(arcBounds, 0, 360 * percent / 100, true, fillPaint);
    }

    public float getRadius() {
        return getDiameter() / 2;
    }

    public float getDiameter() {
        // The smaller side, so the disc fits both dimensions.
        return Math.min(getWidth(), getHeight());
    }
}
