/*
 * Draws a speed-over-time line chart. setData stores the samples and the marker index, rounds the
 * top of the y scale, resizes the view to six rows plus a label band and builds a vertical colour
 * gradient. Each draw paints the axes first. With data, it then paints the gradient-shaded line
 * and a bubble marker that shows the maximum speed. buildPath computes sample positions lazily and
 * caches them in plottedPoints; setData and onSizeChanged clear that cache so the next draw
 * re-plots against the current size and scale.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import companion.misc.ColorGradient;
import companion.misc.FontHelper;
import companion.misc.NoDataRenderer;
import companion.misc.R;
import companion.misc.SportDetailBinder;
import companion.misc.SportFormatter;
import companion.misc.SpeedSample;

public class SpeedView extends View {
    /**
     * Y-axis top before any data arrives, so an empty chart labels its five rows 5, 10, 15, 20 and
     * 25.
     */
    private static final int MAX_INTERVAL = 25;

    private String timeFormat;

    private LinearGradient gradient;
    private int maxColor;
    private int velocityTextColor;
    private int labelColor;

    private int plotWidth;
    private int plotHeight;

    /**
     * Pixel height of one grid row, replaced by a dimension resource during construction. The y
     * range spans five rows, and setData sizes the view to six rows plus the label band.
     */
    private int rowHeight = 80;
    private int smallTextSize;
    private int largeTextSize;
    private int infoStrokeWidth;
    private int dataStrokeWidth;

    /**
     * Number of x-axis intervals: ticks sit at xSegments + 1 positions, and the time span is
     * interval × xSegments minutes.
     */
    private int xSegments = 3;
    private int interval;

    /**
     * True until setData receives a non-empty list; while true, only the axes and the no-data hint
     * are drawn.
     */
    private boolean empty = true;
    private int yMax = MAX_INTERVAL;

    private List<SpeedSample> points;
    private Path markerPath = new Path();
    private Path linePath = new Path();

    private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path gridPath = new Path();

    /**
     * Screen positions of the samples in list order; an empty list tells onDraw to run buildPath
     * again.
     */
    private List<PointF> plottedPoints = new ArrayList<PointF>();

    /**
     * Index of the sample that carries the bubble marker; buildPath copies its screen position
     * into selectedX and selectedY.
     */
    private int selectedIndex;
    private float selectedX;
    private float selectedY;
    private float maxValue;
    private int labelHeight;
    private Rect textBounds = new Rect();
    private RectF bubbleRect = new RectF();

    private String unitLabel;

    public SpeedView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    /**
     * Stores new samples and rebuilds the scale and gradient. It reads getLayoutParams, so the
     * view must already have layout params.
     */
    public void setData(List<SpeedSample> points, int selectedIndex, final float maxValue, int interval) {
        this.interval = interval;
        empty = SportDetailBinder.isEmptyList(points);
        this.points = points;
        plottedPoints.clear();
        if (!empty) {
            this.selectedIndex = selectedIndex;
            this.maxValue = maxValue;
            // Example: maxValue 23.4 gives ceil 24, 24 % 5 is 4, so 1 is added and yMax becomes
            // 25, giving labels 5 to 25.
            yMax = (int) Math.ceil(maxValue);
            // Measures a sample time label so textBounds holds the label height used for the view
            // height and gradient offset; on empty data the previous bounds are reused.
            String yMaxLabel = String.format(timeFormat, 10);
            axisPaint.getTextBounds(yMaxLabel, 0, yMaxLabel.length(), textBounds);
            // round yMax up to a multiple of 5 for the y axis labels
            yMax += (yMax % 5 == 0 ? 0 : (5 - yMax % 5));
        }

        // Five plotted rows, one spare row for the marker bubble, the label band and 20 px of
        // gaps, plus vertical padding.
        plotHeight = (rowHeight) * 6 + textBounds.height() + 20 + getPaddingBottom() + getPaddingTop();
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = plotHeight;
        setLayoutParams(lp);

        // Gradient stop offsets are fractions of the gradient height. The first stop is pushed
        // down by the spare row minus the label band, and the next stops follow at 2/6, 3/6 and
        // 4/6 beyond it.
        float startPosition = (float) (rowHeight - textBounds.height() - 10) / 6 / rowHeight;
        float[] positions = new float[]{startPosition, startPosition + 2.0f / 6,
                startPosition + 3.0f / 6, startPosition + 4.0f / 6};
        int[] colors = new int[]{
                getResources().getColor(R.color.health_sport_velocity_maximum),
                getResources().getColor(R.color.health_sport_velocity_second),
                getResources().getColor(R.color.health_sport_velocity_third),
                getResources().getColor(R.color.health_sport_velocity_minimum)};

        // Share of the scale left above the maximum. For example, maxValue 20 with yMax 25 gives
        // 0.2, so the marker colour is sampled 0.2 further down the gradient than the first stop.
        float maxStep = 1.0f - maxValue / yMax;

        maxColor = ColorGradient.colorAtValue(colors, positions, maxStep + startPosition);

        // Vertical gradient from the top padding over the whole view height; CLAMP keeps the end
        // colours beyond the first and last stops.
        gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(), getPaddingLeft(), getPaddingTop() + plotHeight, colors, positions, Shader.TileMode.CLAMP);

        invalidate();
    }

    private void loadResources() {
        Resources resources = getResources();
        timeFormat = resources.getString(R.string.health_sport_detail_time_format);
        velocityTextColor = resources.getColor(R.color.health_sport_velocity_text);
        labelColor = resources.getColor(android.R.color.white);
        maxColor = resources.getColor(R.color.health_sport_velocity_maximum);
        // The unit suffix for the marker follows the device's imperial or metric setting.
        final boolean isImperial = UnitsUtility.isImperial(getContext());
        unitLabel = SportFormatter.formatUnit(resources, isImperial, SportDataType.Speed);
        smallTextSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        largeTextSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
        infoStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        dataStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
        rowHeight = resources.getDimensionPixelSize(R.dimen.health_sport_detail_speed_height);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        // Resources must load first because the paint widths, sizes and colours below come from
        // them.
        loadResources();
        markerPaint.setStrokeWidth(infoStrokeWidth);
        markerPaint.setTextSize(largeTextSize);
        markerPaint.setStyle(Paint.Style.FILL);
        FontHelper.applyFont(getContext(), markerPaint);

        axisPaint.setStrokeWidth(infoStrokeWidth);
        axisPaint.setTextSize(smallTextSize);
        axisPaint.setColor(velocityTextColor);
        axisPaint.setStyle(Paint.Style.FILL);
        FontHelper.applyFont(getContext(), axisPaint);

        linePaint.setStrokeWidth(dataStrokeWidth);
        linePaint.setColor(labelColor);
        linePaint.setStyle(Paint.Style.STROKE);

        gridPaint.setAlpha(0);
        gridPaint.setStrokeWidth(infoStrokeWidth);
        FontHelper.applyFont(getContext(), gridPaint);
        gridPaint.setColor(velocityTextColor);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dashed grid lines: 4 px on, 4 px off.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Plot area is the measured size minus padding; setData's layout request makes this run
        // with the height it just set.
        plotWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        plotHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached positions depend on the size, so they are dropped and rebuilt for the new width.
        plottedPoints.clear();
        if (!empty) {
            buildPath();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAxes(canvas);
        if (!empty) {
            // Rebuilds positions after setData cleared them.
            if (plottedPoints.isEmpty()) {
                buildPath();
            }
            drawGradientLine(canvas);
            drawMarker(canvas);
        }
    }

    private void drawGradientLine(Canvas canvas) {
        linePaint.setShader(gradient);
        canvas.drawPath(linePath, linePaint);
    }

    private void drawMarker(Canvas canvas) {

        markerPaint.setColor(maxColor);
        // Marker text is the maximum rounded to a whole number plus the unit label. For example,
        // 23.6 shows as 24 followed by the unit.
        String maxSpeed = Math.round(maxValue) + unitLabel;
        markerPaint.getTextBounds(maxSpeed, 0, maxSpeed.length(), textBounds);
        int height = textBounds.height();
        int width = textBounds.width();
        // Corner radius and inner margin of the bubble scale with the text height.
        int padding = 5 + height / 2;
        int x = (int) selectedX;
        int y = (int) selectedY;
        int left = x - (width / 2) - padding;

        markerPath.reset();
        // Small downward triangle whose tip is on the selected point and whose base is 10 px above
        // it.
        markerPath.moveTo(x, y);
        markerPath.lineTo(x - 10, y - 10);
        markerPath.lineTo(x + 10, y - 10);
        markerPath.lineTo(x, y);
        // textBounds is reused as the bubble rectangle, sitting directly on the triangle's base.
        textBounds.set(left, y - 10 - padding * 2, left + width + padding * 2, y - 10);
        bubbleRect.set(textBounds);
        markerPath.addRoundRect(bubbleRect, padding, padding, Path.Direction.CCW);
        markerPath.close();
        canvas.drawPath(markerPath, markerPaint);
        markerPaint.setColor(labelColor);
        // Centres the text horizontally on the point and vertically in the bubble, by offsetting
        // the baseline with half of descent + ascent.
        canvas.drawText(maxSpeed, selectedX - width / 2, (selectedY - 10 - padding) - (markerPaint.descent() + markerPaint.ascent()) / 2, markerPaint);
    }

    private void drawAxes(Canvas canvas) {
        // The width of this sample label serves as the width of every x label for right-aligning
        // the last label and centring the middle ones.
        String yMaxLabel = String.format(timeFormat, 10);
        axisPaint.getTextBounds(yMaxLabel, 0, yMaxLabel.length(), textBounds);
        labelHeight = textBounds.height();
        int yMaxWidth = textBounds.width();
        // x axis
        canvas.drawLine(getPaddingLeft(), getPaddingTop() + plotHeight - labelHeight - 10, getPaddingLeft() + plotWidth, getPaddingTop() + plotHeight - labelHeight - 10, axisPaint);

        // x axis ticks
        for (int i = 0; i <= xSegments; i++) {
            // Labels read interval × i, e.g. 0, 10, 20 and 30 for an interval of 10 and three
            // segments.
            String label = String.format(timeFormat, interval * i);
            // A dot of radius 5 marks each tick on the axis.
            canvas.drawCircle(getPaddingLeft() + plotWidth * i / xSegments, getPaddingTop() + plotHeight - labelHeight - 10, 5, axisPaint);
            // first one on left side
            if (i == 0) {
                canvas.drawText(label, getPaddingLeft(), getPaddingTop() + plotHeight - labelHeight / 2 - 5 - (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
                // last one on right side
            } else if (i == xSegments) {
                canvas.drawText(label, getPaddingLeft() + plotWidth - (yMaxWidth), getPaddingTop() + plotHeight - labelHeight / 2 - 5 - (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
                // other ones in center of their tick point
            } else {
                canvas.drawText(label, getPaddingLeft() + plotWidth * i / xSegments - (yMaxWidth / 2), getPaddingTop() + plotHeight - labelHeight / 2 - 5 - (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
            }
        }

        // y axis
        String maxSpeed = String.valueOf(yMax);
        // Baseline for the y scale, the same height as the x axis, and matching buildPath's
        // baseline.
        float startH = getPaddingTop() + plotHeight - labelHeight - 10;
        axisPaint.getTextBounds(maxSpeed, 0, maxSpeed.length(), textBounds);
        int maxWidth = textBounds.width();
        int maxHeight = textBounds.height();
        // y axis ticks
        for (int i = 1; i <= 5; i++) {
            // Row i is labelled yMax / 5 × i with integer division; setData makes yMax a multiple
            // of 5, so the steps divide evenly.
            canvas.drawText(String.valueOf((yMax / 5) * i), getPaddingLeft(), startH - (rowHeight) * i + maxHeight / 2, axisPaint);
            gridPath.reset();
            // Grid lines start just right of the widest y label, measured from the yMax text.
            gridPath.moveTo(getPaddingLeft() + 10 + maxWidth, startH - (rowHeight * i));
            gridPath.lineTo(getPaddingLeft() + plotWidth, startH - (rowHeight * i));
            canvas.drawPath(gridPath, gridPaint);
        }
        // Passes the empty flag and a point 3.5 rows above the x axis, horizontally at the left
        // padding plus half the view width.
        NoDataRenderer.drawNoData(canvas, empty, getPaddingLeft() + getWidth() / 2, startH - (rowHeight * 7 / 2), true);
    }

    private void buildPath() {
        // Points are plotted once per data set and size; setData and onSizeChanged clear them.
        if (plottedPoints.size() > 0) {
            return;
        }
        plottedPoints.clear();

        int l = getPaddingLeft();
        int numPoints = points.size();
        // Full x span in milliseconds. For example, interval 10 and three segments give 1,800,000
        // ms, so a sample at 900,000 lands at half the plot width.
        final long duration = 60L * 1000L * (interval * xSegments);
        String yMaxLabel = String.format(timeFormat, 10);
        axisPaint.getTextBounds(yMaxLabel, 0, yMaxLabel.length(), textBounds);
        labelHeight = textBounds.height();
        float startH = getPaddingTop() + plotHeight - labelHeight - 10;
        for (int i = 0; i < numPoints; i++) {
            SpeedSample point = points.get(i);
            // Speed equal to yMax rises five rows, reaching the top grid line; speed 0 sits on the
            // axis.
            PointF plottedPoint = new PointF(l + point.time * plotWidth / duration, startH - point.speed * rowHeight * 5.0f / yMax);
            if (i == selectedIndex) {
                selectedX = plottedPoint.x;
                selectedY = plottedPoint.y;
            }
            plottedPoints.add(plottedPoint);
        }

        linePath.reset();
        // With fewer than two samples the line path stays empty, though the marker position is
        // still set.
        if (numPoints > 1) {
            // now that we have plotted points, we can connect them with smooth curves
            PointF lastPoint = null;
            for (int i = 0; i < numPoints; i++) {
                PointF point = plottedPoints.get(i);
                if (i == 0) {
                    linePath.moveTo(point.x, point.y);
                } else {
                    // Midpoint between the previous and current points; the curve passes through
                    // midpoints, using each sample as a control point.
                    float cx = (lastPoint.x + point.x) / 2;
                    float cy = (lastPoint.y + point.y) / 2;
                    if (i == 1) {
                        // for second point (first interval) just draw line
                        linePath.lineTo(cx, cy);
                    } else {
                        // Quadratic segments miss the sample points themselves, so from the third
                        // sample onward the selected one gets a straight segment to make the line
                        // touch the marker's tip.
                        if (i == selectedIndex) {
                            linePath.lineTo(point.x, point.y);
                        } else {
                            linePath.quadTo(lastPoint.x, lastPoint.y, cx, cy);
                        }
                    }
                }
                lastPoint = point;
            }
            // if we have more than one point, the last point should be a line to the end point
            linePath.lineTo(lastPoint.x, lastPoint.y);
        }
    }
}
