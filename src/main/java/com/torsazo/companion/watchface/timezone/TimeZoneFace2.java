/*
 * Draws a world-time watch face. Each onDraw reads the wall-clock time and paints its layers back
 * to front: background, minute hand, ring, frame, the time zone items, the pivot group with its
 * label and caption, then the hour and second hands. Positions come from a 320-unit-wide reference
 * layout, multiplied by a scale taken from the canvas width. One shared Rect is reset before each
 * layer that needs it, so the order of those resets matters.
 */
package com.torsazo.companion.watchface.timezone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import mms.TimeZoneItem;
import mms.WatchAngleUtil;

/**
 * 新世界时间
 */
public class TimeZoneFace2 extends View {
    /**
     * Holds at most two items, rebuilt by setTimeZones and drawn in list order by onDraw; each
     * item is given this view as its first argument.
     */
    private List<TimeZoneItem> timeZoneViews = new ArrayList<TimeZoneItem>();

    /**
     * All drawables are loaded once in initViews; onDraw checks the background, ring, frame, pivot
     * and hands for null before drawing them.
     */
    private Drawable backgroundDrawable;
    private Drawable pivotDrawable;
    private Drawable dialDrawable;

    private Drawable hourHandDrawable;
    private Drawable secondHandDrawable;
    private Drawable minuteHandDrawable;

    private Drawable overlayDrawable;
    private Drawable centerShadowDrawable;
    private Drawable ringDrawable;
    private Drawable frameDrawable;
    private Drawable labelDrawable;


    /**
     * Recomputed from the canvas size at the start of every onDraw, so these values hold only once
     * a draw has run.
     */
    private float centerX;
    private float centerY;
    private float scale;
    private Paint textPaint;

    /**
     * Reused Time, refreshed by setToNow once per onDraw so that every hand reads the same
     * instant.
     */
    private Time currentTime;

    /**
     * Scratch rectangle shared by every layer in onDraw, and also overwritten by getTextBounds for
     * the caption.
     */
    private Rect bounds;

    public TimeZoneFace2(Context context) {
        super(context);
        initViews();
    }

    public TimeZoneFace2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeZoneFace2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * All three constructors call this, so the drawables, the paint and the scratch objects exist
     * before the first draw.
     */
    private void initViews() {
        backgroundDrawable = getContext().getResources().getDrawable(R.drawable.time_world_bg);
        pivotDrawable = getContext().getResources().getDrawable(R.drawable.clockpivot);
        dialDrawable = getContext().getResources().getDrawable(R.drawable.time_world_dial);

        hourHandDrawable = getContext().getResources().getDrawable(R.drawable.hour_hand);;
        secondHandDrawable = getContext().getResources().getDrawable(R.drawable.second_hand);;
        minuteHandDrawable = getContext().getResources().getDrawable(R.drawable.minute_hand);;

        overlayDrawable = getContext().getResources().getDrawable(R.drawable.clockpivotoverlay);
        centerShadowDrawable = getContext().getResources().getDrawable(R.drawable.clockpivotshadow);
        ringDrawable = getContext().getResources().getDrawable(R.drawable.time_world_ring);
        frameDrawable = getContext().getResources().getDrawable(R.drawable.time_world_frame);
        labelDrawable = getContext().getResources().getDrawable(R.drawable.time_world_label);

        textPaint = new Paint();
        // The typeface is created from a bundled asset for each view that is constructed.
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/mixolydiantitlinglt.ttf"));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);

        currentTime = new Time();
        bounds = new Rect();
    }

    /**
     * Only the first two entries are read; a list of one gives one item. A null or empty list
     * keeps the current items.
     */
    public void setTimeZones(List<TimeZoneData> list) {
        if (list != null && list.size() > 0) {
            timeZoneViews.clear();
            timeZoneViews.add(new TimeZoneItem(this, list.get(0)));
            if (list.size() > 1) {
                timeZoneViews.add(new TimeZoneItem(this, list.get(1)));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Milliseconds past the current second, 0 to 999, read apart from currentTime and used
        // only to sweep the second hand smoothly between whole seconds.
        final int mills = (int) (System.currentTimeMillis() % 1000);
        currentTime.setToNow();

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Reference width 320: on a 480-pixel canvas the scale is 1.5, so a 145-unit length
        // becomes 217.5 pixels.
        scale = canvas.getWidth() / 320f;

        // Integer division before widening, so a 321-pixel width gives a centre of 160.0.
        centerX = canvasWidth / 2;
        centerY = canvasHeight / 2;


        // Full-canvas bounds, shared by the background, the minute hand and the frame.
        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(bounds);
            backgroundDrawable.draw(canvas);
        }

        if (minuteHandDrawable != null) {
            canvas.save();
            // One turn per 60 min, the seconds as fraction: at 12:30 this rotates by 12.5 / 60 * 360 = 75 degrees.
            canvas.rotate((currentTime.minute + currentTime.second / 60f)
                    / 60f * 360f, canvasWidth / 2, canvasHeight / 2);
            minuteHandDrawable.setBounds(bounds);
            minuteHandDrawable.draw(canvas);
            canvas.restore();
        }

        if (ringDrawable != null) {
            // A square with a half-side of 145 reference units around the centre; on a 320-pixel
            // canvas it spans 15 to 305 on each axis.
            ringDrawable.setBounds(
                    (int)(centerX - (145* scale)),
                    (int)(centerY - (145* scale)),
                    (int)(centerX + (145* scale)),
                    (int)(centerY + (145* scale)));
            ringDrawable.draw(canvas);
        }

        if (frameDrawable != null) {
            frameDrawable.setBounds(bounds);
            frameDrawable.draw(canvas);
        }

        // Draws the items from setTimeZones, if any. They are drawn after the frame, so they sit above
        // it and below the pivot and hands.
        for(int i = 0; i < timeZoneViews.size(); i++) {
            timeZoneViews.get(i).draw(canvas);
        }

        // The shadow, overlay, label and caption are drawn only inside this check, so a null pivot
        // hides all of them.
        if (pivotDrawable != null) {
            int pivotWidth = pivotDrawable.getIntrinsicWidth();
            int pivotHeight = pivotDrawable.getIntrinsicHeight();
            // The pivot is centred at reference point (160, 235). 160 is half of 320, so it is
            // centred horizontally but sits below the middle; only its position scales, not its
            // intrinsic size.
            bounds.set((int)(160 * scale) - pivotWidth / 2,
                    (int)(235 * scale) - pivotHeight / 2,
                    (int)(160 * scale) + pivotWidth / 2,
                    (int)(235 * scale) + pivotHeight / 2);
            pivotDrawable.setBounds(bounds);
            pivotDrawable.draw(canvas);

            centerShadowDrawable.setBounds(bounds);
            centerShadowDrawable.draw(canvas);

            overlayDrawable.setBounds(bounds);
            overlayDrawable.draw(canvas);

            int labelWidth = labelDrawable.getIntrinsicWidth();
            int labelHeight = labelDrawable.getIntrinsicHeight();
            // The label's top edge is at 213 reference units, and it hangs down by its intrinsic
            // height, centred on x = 160.
            bounds.set(
                    (int)(160 * scale) - labelWidth / 2,
                    (int)(213 * scale),
                    (int)(160 * scale) + labelWidth / 2,
                    (int)(213 * scale) + labelHeight);
            labelDrawable.setBounds(bounds);
            labelDrawable.draw(canvas);

            // The text size stays at 14 pixels and is not multiplied by scale, although the text
            // position is.
            textPaint.setTextSize(14f);
            textPaint.setAlpha(255);
            String routine = getContext().getString(R.string.text_routine);
            textPaint.getTextBounds(routine, 0, routine.length(), bounds);
            // The baseline is 252 plus the text height, all scaled: a 10-pixel-high text at scale
            // 1.5 gives (252 + 10) * 1.5 = 393.
            float y = (252 + bounds.height()) * scale;
            canvas.drawText(routine, 160 * scale, y, textPaint);
        }

        // Reset because the pivot block and getTextBounds left bounds holding a small box; the
        // hands need the full canvas.
        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        if (hourHandDrawable != null) {
            canvas.save();
            // The angle comes from WatchAngleUtil; the hand rotates about the canvas centre like
            // the other hands.
            canvas.rotate(WatchAngleUtil.getHourHandAngle(currentTime),
                    canvasWidth / 2, canvasHeight / 2);
            hourHandDrawable.setBounds(bounds);
            hourHandDrawable.draw(canvas);
            canvas.restore();
        }

        if (secondHandDrawable != null) {
            canvas.save();
            // One turn per minute: at 15 seconds and 500 ms this gives 15.5 / 60 * 360 = 93
            // degrees. The second hand is drawn last, so it lies above every other layer.
            canvas.rotate((currentTime.second + mills / 1000f)
                    / 60f * 360f, canvasWidth / 2, canvasHeight / 2);
            secondHandDrawable.setBounds(bounds);
            secondHandDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
