/*
 * Draws a twelve-slot day ruler: a ruler bitmap above the middle, a rounded track near the bottom
 * labelled startDay to startDay + 11, and the days given to setData highlighted on that track.
 * Sizes, colors, the typeface and the bitmap are resolved once in the constructor, and onDraw only
 * lays them out from the canvas size. setData sorts and stores the days and invalidates. onDraw
 * then groups consecutive days into runs, drawing a dot for a lone day and a line for a run, or
 * asks NoDataRenderer to draw when the list is empty.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

import companion.misc.R;
import companion.misc.NoDataRenderer;
import companion.misc.TypefaceCache;

/**
 * A progress bar for health count
 */
public class HealthCountProgressView extends View {
    private RectF backgroundRect = new RectF();
    private RectF bounds = new RectF();
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only setData assigns this, so setData has to run before the first onDraw reads its size.
     */
    private List<Integer> days;


    private int lineSize;
    private int lineSpace;
    /**
     * Day d is drawn in slot d - startDay, so days outside startDay..startDay + 11 fall off the
     * track.
     */
    private int startDay = 9;
    private int textSpace;
    private int textTopSpace;
    private int textColor;
    private Bitmap rulerBitmap;
    private RectF imageRect = new RectF();
    private Rect imageSrcRect = new Rect();
    private Context context;

    public HealthCountProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NoDataRenderer.initResources(context.getApplicationContext());
        textTopSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_text_top_space);
        lineSize = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_size);
        lineSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_space);
        textSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_text_space);
        textColor = context.getResources().getColor(
                R.color.health_count_progress_text_normal);
        this.context = context;

        progressPaint.setColor(context.getResources().getColor(
                R.color.health_count_stat_progress));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(lineSize);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(lineSize);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(context.getResources().getColor(R.color
                .health_count_progress_bg));

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_text));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        textPaint.setTypeface(TypefaceCache.get(context.getAssets(), "fonts/DIN-Bold.otf"));

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(context.getResources().getColor(R.color
                .health_count_stat_progress));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(20);

        rulerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.day_rul);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0;
        int top = 0;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        backgroundRect.top = top;
        backgroundRect.left = left + lineSpace;
        backgroundRect.right = width - lineSpace;
        backgroundRect.bottom = top + height;


        // The ruler keeps its natural height, sits with its bottom edge at the vertical middle,
        // and is stretched between the side margins.
        imageRect.top = (height / 2) - rulerBitmap.getHeight();
        imageRect.bottom = height / 2;
        imageRect.left = lineSpace;
        imageRect.right = width - lineSpace;
        imageSrcRect.set(0, 0, rulerBitmap.getWidth(), rulerBitmap.getHeight());
        canvas.drawBitmap(rulerBitmap, imageSrcRect, imageRect, null);


        // The track is lifted from the bottom by the ruler height, the text gap and half the
        // stroke, so the round cap stays inside the view.
        float lineY = height - (rulerBitmap.getHeight() + textTopSpace + lineSize / 2);
        // The division is done in integers before the float conversion, so the remainder is
        // dropped: 1000 px wide with 20 px margins gives 960 / 12 = 80 px per slot.
        float lineWidth = (canvas.getWidth() - lineSpace * 2) / 12;
        canvas.drawLine(lineSpace + lineSize / 2, lineY,
                canvas.getWidth() - (lineSpace + lineSize / 2), lineY, trackPaint);
        int date = startDay;
        // ascent() is negative, so this lowers the baseline by half the ascent and centres the
        // digits on the track.
        float textY = lineY - textPaint.ascent() / 2;
        float startX = lineSpace + lineWidth / 2;
        textPaint.setColor(textColor);
        for (int i = 0; i < 12; i++) {
            canvas.drawText(String.valueOf(date), i * lineWidth + startX, textY, textPaint);
            date++;
        }

        int daysLength = days.size();
        NoDataRenderer.drawNoData(canvas, daysLength == 0,
                getPaddingLeft() + getWidth() / 2, getHeight() / 4, false);

        textPaint.setColor(Color.WHITE);
        // Consecutive days form a run: a single day is drawn as a dot, a run as a line.
        for (int i = 0; i < daysLength; ) {
            int j = 0;
            int m = 0;
            // j stops on the last day of the run, and the int subtraction unboxes the comparison.
            // With startDay 9 and days {10, 11, 12, 15}, the scan from i = 0 stops at j = 2.
            for (j = i; j < daysLength - 1; j++) {
                if (days.get(j) != days.get(j + 1) - 1) {
                    break;
                }
            }
            if (i == j) {
                m = days.get(i) - startDay;
                canvas.drawCircle(m * lineWidth + startX, lineY, lineSize / 2, dotPaint);
            } else {
                float lenY = 0;
                // The run spans j - i slots from its first day's slot centre, so days 10 to 12 go
                // from slot 1 to slot 3.
                lenY = startX + (days.get(i) - startDay) * lineWidth;

                m = j - i;
                canvas.drawLine(lenY, lineY, lenY + m * lineWidth, lineY, progressPaint);
            }
            for (int k = i; k <= j; k++) {
                m = days.get(k) - startDay;
                float textX = m * lineWidth + startX;
                canvas.drawText(String.valueOf(days.get(k)), textX, textY, textPaint);
            }
            // After a run, i moves to j, so the run's last day is drawn again as a dot at the
            // line's end. The example continues with i = 2 (dot at 12), then i = 3 (dot at 15).
            i = i != j ? j : i + 1;
        }
    }

    /**
     * days keeps the caller's reference, so the caller's list is sorted in place and must be
     * mutable and free of nulls.
     */
    public void setData(List<Integer> days, int startDay) {
        this.days = days;
        this.startDay = startDay;
        Collections.sort(this.days);
        invalidate();
    }
}
