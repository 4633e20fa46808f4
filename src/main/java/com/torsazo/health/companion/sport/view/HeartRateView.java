/*
 * Draws a heart-rate chart: samples become points on a time-by-rate grid, joined by a smoothed
 * curve shaded with a vertical color gradient, with filled improve and lose ranges, a bubble
 * showing the current value, dashed rate lines with labels, and a time axis. setData stores the
 * inputs and calls updateGradient. That method rebuilds the gradient, then computePoints fills the
 * shared points list and line path, and only then does buildRangePaths read those points to build
 * the range shapes. onSizeChanged repeats updateGradient because point positions depend on
 * contentWidth and contentHeight, which onMeasure sets. onDraw only reads the prepared paths,
 * colors and positions, and while noData is true it draws just the grid and labels.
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

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import companion.misc.ColorGradient;
import companion.misc.FontHelper;
import companion.misc.R;
import companion.misc.HeartRateSample;
import companion.misc.NoDataRenderer;
import companion.misc.SportDetailBinder;

/**
 * An {@link android.view.View} for displaying heart rate data in detail page.
 */
public class HeartRateView extends View {
    /**
     * Number of grid steps on the time axis
     */
    private int gridSteps = 3;
    /**
     * Start heart rate of the dangerous level, the top of the rate axis
     */
    private int dangerStartRate;


    /**
     * Vertical shader for the data line, spanning the content height; updateGradient rebuilds it
     * only when there is data.
     */
    private LinearGradient gradient;
    private List<RectF> improveRects;
    private List<HeartRateSample> dataList;
    /**
     * Sample indices in start and end pairs, as passed to setData; buildRangePaths ignores a
     * trailing unpaired index.
     */
    private List<Integer> improveIndices;
    private List<Integer> loseIndices;
    private int textColor;
    private int currentColor;
    private int contentWidth;
    private int contentHeight;
    private int textHeight;
    /**
     * Index of the sample marked by the value bubble; computePoints copies that sample's point
     * into currentX and currentY, and keeps the old values when no sample has this index.
     */
    private int currentIndex;
    private int currentValue;
    private float currentX;
    private float currentY;
    private int maxHeartRate;
    /**
     * Pixel height of one row of the rate axis; loadResources replaces the default with a
     * dimension, and onMeasure makes the chart eleven rows tall.
     */
    private int rateHeight = 30;
    /**
     * Starts true, so only the grid and labels are drawn until setData receives a non-empty list.
     */
    private boolean noData = true;


    private int smallTextSize;
    private int largeTextSize;
    private int dataStrokeWidth;
    private int infoStrokeWidth;


    private Paint loseBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint improveBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path bubblePath = new Path();
    private Path linePath = new Path();
    private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path gridPath = new Path();
    private List<Path> improvePaths;
    private List<Path> losePaths;
    private List<RectF> loseRects;
    /**
     * Screen points for dataList, in the same order, refilled by computePoints and indexed
     * directly by buildRangePaths.
     */
    private List<PointF> points = new ArrayList<>();
    /**
     * Minutes per time-axis step, from setData.
     */
    private int timeStep;
    /**
     * Shared scratch rectangle for text measurement; several methods overwrite it, and onMeasure
     * reads its height, so its contents depend on the last call that used it.
     */
    private Rect textBounds = new Rect();
    private RectF tmpRect = new RectF();
    /**
     * Format string called with one integer argument, both for time labels and for the sample
     * label used to measure them.
     */
    private String timeFormat;
    private int dangerousColor;
    private String unitLabel;
    private String restLabel;
    private String warmUpLabel;
    private String fatBurnLabel;
    private String aerobicLabel;
    private String anaerobicLabel;
    private String dangerousLabel;

    /**
     * Constructor for heart rate view
     *
     * @param context context
     */
    public HeartRateView(Context context) {
        super(context);
        // Each constructor runs initPaints, so resources and paints are set before the first
        // measure or draw.
        initPaints(null, 0);
    }

    /**
     * Constructor for heart rate view
     *
     * @param context context
     * @param attrs   attributes
     */
    public HeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    /**
     * Constructor for heart rate view
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle style definition
     */
    public HeartRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    /**
     * Rebuilds everything derived from the data, in order: the gradient, then the points, then the
     * current color, which needs currentY from computePoints, then the range paths, which need the
     * points. With no data it returns and leaves the previous gradient and paths untouched.
     */
    private void updateGradient() {
        if (!noData) {
            // Stops are fractions of the content height measured from the top, running from the
            // maximum color at the top to the minimum color at the bottom; CLAMP keeps the end
            // colors beyond the first and last stop.
            final float[] positions = new float[]{0.09090909f, 2.0f * 0.1f + 0.09090909f,
                    4.0f * 0.1f + 0.09090909f, 0.09090909f + 0.1f * 5.0f, 1f};
            final int[] colors = new int[]{0, 0, 0, 0, 0};
            colors[0] = getResources().getColor(R.color.health_sport_heart_rate_maximum);
            colors[1] = getResources().getColor(R.color.health_sport_heart_rate_second);
            colors[2] = getResources().getColor(R.color.health_sport_heart_rate_third);
            colors[3] = getResources().getColor(R.color.health_sport_heart_rate_fourth);
            colors[4] = getResources().getColor(R.color.health_sport_heart_rate_minimum);
            gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft(), getPaddingTop() + contentHeight, colors, positions, Shader.TileMode.CLAMP);
            computePoints();
            // Update the current info color to synchronize with the paths
            currentColor = ColorGradient.colorAtValue(colors, positions, (currentY - getPaddingTop()) / (float) contentHeight);
            buildRangePaths();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes feed every point position, so the geometry is recomputed on each resize; nothing
        // is built while noData is true.
        updateGradient();
    }

    private void updateDangerStartRate() {
        // Derived from maxHeartRate; computePoints divides sample rates by it and drawGrid derives
        // all rate labels from it, so it must be updated before updateGradient runs.
        dangerStartRate = HeartRateLevel.startHeartRateOf(HeartRateLevel.DANGEROUS, maxHeartRate);
    }

    /**
     * Sets the data to draw and redraws the view.
     *
     * @param dataList   The heart rate data list
     * @param maxRate    The user's max rate
     * @param improve    The improve indices, in start and end pairs
     * @param lose       The lose indices, in start and end pairs
     * @param currentPos The index of the current sample
     * @param currated   The current heart rate value
     * @param step       Minutes per grid step on the time axis
     */
    public void setData(List<HeartRateSample> dataList, int maxRate, List<Integer> improve, List<Integer> lose, int currentPos, int currated, int step) {
        this.maxHeartRate = maxRate;
        // Nothing but the grid is drawn when there is no data
        noData = SportDetailBinder.isEmptyList(dataList);
        timeStep = step;
        // The danger start rate is the top of the rate axis
        updateDangerStartRate();
        if (!noData) {
            // The lists are kept only for non-empty data, so an empty call leaves the previous
            // lists in place, but noData stops them from being drawn.
            this.dataList = dataList;
            this.currentIndex = currentPos;
            this.improveIndices = improve;
            this.loseIndices = lose;
            this.currentValue = currated;
            String labelForMeasure = dangerStartRate + unitLabel;
            valuePaint.getTextBounds(labelForMeasure, 0, labelForMeasure.length(), textBounds);
        }
        // Measures a sample time label with labelPaint; its height becomes textHeight, which
        // places the baseline used by all the drawing and point calculations.
        String sampleTimeLabel = String.format(timeFormat, 10);
        labelPaint.getTextBounds(sampleTimeLabel, 0, sampleTimeLabel.length(), textBounds);
        textHeight = textBounds.height();
        // Runs after textHeight and dangerStartRate are set, because both feed the point
        // positions; invalidate then schedules a redraw.
        updateGradient();
        invalidate();
    }

    /**
     * Init paint and other props
     *
     * @param attrs    attributes
     * @param defStyle style definition
     */
    private void initPaints(AttributeSet attrs, int defStyle) {
        // Resources must load first, because the paint setup below reads the text sizes, stroke
        // widths and text color that loadResources stores.
        loadResources();

        rangePaint.setColor(getResources().getColor(R.color.health_sport_heart_lose_improve_path));
        rangePaint.setStyle(Paint.Style.FILL);

        loseBackgroundPaint.setColor(getResources().getColor(R.color.health_sport_heart_lose_background));
        improveBackgroundPaint.setColor(getResources().getColor(R.color.health_sport_heart_improve_background));

        valuePaint.setStrokeWidth(infoStrokeWidth);
        valuePaint.setTextSize(largeTextSize);
        FontHelper.applyFont(getContext(), valuePaint);
        valuePaint.setStyle(Paint.Style.FILL);

        labelPaint.setTextSize(smallTextSize);
        FontHelper.applyFont(getContext(), labelPaint);
        labelPaint.setColor(textColor);
        // Half-transparent white labels; drawLevelLabels restores this color and alpha after
        // drawGrid switches the paint to the danger color.
        labelPaint.setAlpha(128);
        labelPaint.setStyle(Paint.Style.FILL);

        linePaint.setStrokeWidth(dataStrokeWidth);
        linePaint.setColor(textColor);
        linePaint.setStyle(Paint.Style.STROKE);

        gridPaint.setStrokeWidth(infoStrokeWidth);
        FontHelper.applyFont(getContext(), gridPaint);
        gridPaint.setColor(textColor);
        gridPaint.setAlpha(60);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dashes of 4 px drawn and 4 px skipped, at low alpha, for the horizontal rate lines.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    private void loadResources() {
        final Resources resources = getResources();
        restLabel = resources.getString(R.string.heart_level_rest_long);
        warmUpLabel = resources.getString(R.string.heart_level_warm_up_long);
        fatBurnLabel = resources.getString(R.string.heart_level_fat_burn_long);
        aerobicLabel = resources.getString(R.string.heart_level_aerobic_long);
        anaerobicLabel = resources.getString(R.string.heart_level_anagrobic_long);
        dangerousLabel = resources.getString(R.string.heart_level_dangerous_long);
        textColor = resources.getColor(android.R.color.white);
        timeFormat = resources.getString(R.string.health_sport_detail_time_format);
        dangerousColor = resources.getColor(R.color.health_sport_heart_rate_dangerous);
        unitLabel = resources.getString(R.string.health_sport_data_unit_heartrate);
        smallTextSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        largeTextSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
        rateHeight = resources.getDimensionPixelSize(R.dimen.health_sport_detail_rate_height);
        infoStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        dataStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the spec size whatever the mode; height is eleven rate rows plus the
        // measured text height plus 20 px plus padding. Example: rateHeight 30 and a text height
        // of 12 give an inner height of 362 px.
        contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        contentHeight = rateHeight * 11 + textBounds.height() + 20
                + getPaddingBottom() + getPaddingTop();
        // Width takes the measure spec size, height is the sum of its contents
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentHeight);
        // From here on contentHeight excludes padding; the baseline used elsewhere sits textHeight
        // + 10 px above its bottom, leaving the strip below for time labels.
        contentHeight -= getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The data line, ranges and bubble need prepared paths, so they are skipped without data;
        // the grid is drawn last, over the data.
        if (!noData) {
            linePaint.setShader(gradient);
            canvas.drawPath(linePath, linePaint);
            drawRanges(canvas);
            drawCurrentValue(canvas);
        }
        drawGrid(canvas);
    }

    /**
     * Draw the lose and improve ranges
     *
     * @param canvas canvas
     */
    private void drawRanges(Canvas canvas) {
        // buildRangePaths fills paths and rectangles together, so index i in each list belongs to
        // the same range; each range draws its fill, then its 4 px strip on the baseline.
        if (improvePaths != null) {
            final int size = improvePaths.size();
            for (int i = 0; i < size; i++) {
                canvas.drawPath(improvePaths.get(i), rangePaint);
                canvas.drawRect(improveRects.get(i), improveBackgroundPaint);
            }
        }
        if (losePaths != null) {
            final int size = losePaths.size();
            for (int i = 0; i < size; i++) {
                canvas.drawPath(losePaths.get(i), rangePaint);
                canvas.drawRect(loseRects.get(i), loseBackgroundPaint);
            }
        }
    }

    /**
     * Draw current value info
     *
     * @param canvas canvas
     */
    private void drawCurrentValue(Canvas canvas) {
        valuePaint.setColor(currentColor);
        String info = Math.round(currentValue) + unitLabel;
        valuePaint.getTextBounds(info, 0, info.length(), textBounds);
        int infoHeight = textBounds.height();
        int bubbleWidth = textBounds.width();
        int leftX;
        // Radius of the bubble's rounded ends: half the text height plus 5 px. Example: a 20 px
        // tall value gives a radius of 15, and the bubble spans from 10 px to 40 px above the
        // current point.
        int bubbleRange = infoHeight / 2 + 5;
        leftX = ((int) currentX - (bubbleWidth / 2));
        bubblePath.reset();
        // Triangle pointer with its tip on the current point and a 20 px wide base 10 px above it.
        bubblePath.moveTo(currentX, currentY);
        bubblePath.lineTo(currentX - 10, currentY - 10);
        bubblePath.lineTo(currentX + 10, currentY - 10);
        bubblePath.lineTo(currentX, currentY);
        // The rectangle sits on the pointer's base, centered on currentX, and two circles at its
        // left and right edges round its ends; textBounds is reused here as a scratch rectangle.
        textBounds.set(leftX, ((int) currentY - 10) - bubbleRange * 2, leftX + bubbleWidth, ((int) currentY - 10));
        tmpRect.set(textBounds);
        bubblePath.addRect(tmpRect, Path.Direction.CCW);
        bubblePath.addCircle(leftX, ((int) currentY - 10) - bubbleRange, bubbleRange, Path.Direction.CCW);
        bubblePath.addCircle(leftX + bubbleWidth, ((int) currentY - 10) - bubbleRange, bubbleRange, Path.Direction.CCW);
        bubblePath.close();
        canvas.drawPath(bubblePath, valuePaint);
        // The text is drawn in the plain text color over the colored bubble, vertically centered
        // on the bubble's middle by subtracting half of descent plus ascent.
        valuePaint.setColor(textColor);
        canvas.drawText(info, currentX - bubbleWidth / 2, currentY - 10 - bubbleRange
                - (valuePaint.descent() + valuePaint.ascent()) / 2, valuePaint);
    }

    private void drawLevelLabels(Canvas canvas) {
        // Half of descent plus ascent; subtracting it from a y centers the text vertically on that
        // y.
        float baseLine = (labelPaint.descent() + labelPaint.ascent()) / 2;
        // Draw heart level labels
        float baseY = getPaddingTop() + contentHeight - textHeight - 10;
        // Each level name sits at a row offset above the baseline: dangerous at 10.5 rows, rest
        // 2.5, warm-up 5.5, fat burn 6.5, aerobic 8, anaerobic 9.5. The dangerous label uses the
        // color drawGrid last set on labelPaint, which is the danger color.
        canvas.drawText(dangerousLabel, getPaddingLeft(),
                baseY - (rateHeight * 21) / 2 - baseLine, labelPaint);
        // Resets the paint after the dangerous label, because drawGrid leaves labelPaint in the
        // danger color.
        labelPaint.setColor(textColor);
        labelPaint.setAlpha(128);
        canvas.drawText(restLabel, getPaddingLeft(),
                baseY - (rateHeight * 5) / 2 - baseLine, labelPaint);
        canvas.drawText(warmUpLabel, getPaddingLeft(),
                baseY - (rateHeight * 11) / 2 - baseLine, labelPaint);
        // Receives the noData flag and a point halfway across the view, at the fat-burn row
        // height.
        NoDataRenderer.drawNoData(canvas,
                noData,
                getPaddingLeft() + getWidth() / 2,
                baseY - (rateHeight * 13) / 2,
                true);
        canvas.drawText(fatBurnLabel, getPaddingLeft(),
                baseY - (rateHeight * 13) / 2 - baseLine, labelPaint);
        canvas.drawText(aerobicLabel, getPaddingLeft(),
                baseY - rateHeight * 8 - baseLine, labelPaint);
        canvas.drawText(anaerobicLabel, getPaddingLeft(),
                baseY - (rateHeight * 19) / 2 - baseLine, labelPaint);
    }

    private void drawGrid(Canvas canvas) {
        // Draw grids
        // +X Axis is always fixed max duration, based on time step and grid step
        final String maxTimeLabel = String.format(timeFormat, 10);
        gridPaint.setColor(textColor);
        gridPaint.setAlpha(60);
        // Measures the sample time label; its width right-aligns the last time label and centers
        // the middle ones.
        labelPaint.getTextBounds(maxTimeLabel, 0, maxTimeLabel.length(), textBounds);
        final int timeLabelWidth = textBounds.width();
        // Solid axis line on the baseline, drawn with labelPaint rather than the dashed gridPaint.
        canvas.drawLine(getPaddingLeft(), getPaddingTop() + contentHeight - textHeight - 10,
                getPaddingLeft() + contentWidth,
                getPaddingTop() + contentHeight - textHeight - 10, labelPaint);
        // Draws gridSteps + 1 evenly spaced ticks labelled timeStep * i; the first label starts at
        // the left edge, the last ends at the right edge, the rest are centered. Example: timeStep
        // 10 and gridSteps 3 give 0, 10, 20 and 30 at 0, 1/3, 2/3 and the full contentWidth.
        for (int i = 0; i <= gridSteps; i++) {
            final String time = String.format(timeFormat, timeStep * i);
            canvas.drawCircle(getPaddingLeft() + contentWidth * i / gridSteps,
                    getPaddingTop() + contentHeight - textHeight - 10, 5, labelPaint);
            if (i == 0) {
                // The y centers the label in the strip below the baseline, textHeight / 2 + 5 px
                // above the content bottom.
                canvas.drawText(time, getPaddingLeft(),
                        getPaddingTop() + contentHeight - textHeight / 2 - 5
                                - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
            } else if (i == gridSteps) {
                canvas.drawText(time, getPaddingLeft() + contentWidth - timeLabelWidth,
                        getPaddingTop() + contentHeight - textHeight / 2 - 5
                                - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
            } else {
                canvas.drawText(time, getPaddingLeft() + contentWidth * i / gridSteps - timeLabelWidth / 2,
                        getPaddingTop() + contentHeight - textHeight / 2 - 5
                                - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
            }
        }

        // The width of the current value sets the right-aligned column for all rate labels, and
        // the dashed lines stop 10 px short of it.
        String label = String.valueOf(currentValue);
        final float baseY = getPaddingTop() + contentHeight - textHeight - 10;
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        int labelWidth = textBounds.width();
        int labelHeight = textBounds.height();

        // Rows 5, 6, 7, 9 and 10 each get a line and a label of that many tenths of
        // dangerStartRate, with row 8 skipped. Example: dangerStartRate 180 gives 90, 108, 126,
        // 162 and 180.
        for (int i = 5; i <= 10; i++) {
            if (i == 8) {
                continue;
            }
            label = String.valueOf(dangerStartRate * i / 10);
            // The top row marks the danger start in the danger color; gridPaint is reset at the
            // start of the next drawGrid call, and labelPaint in drawLevelLabels.
            if (i == 10) {
                gridPaint.setColor(dangerousColor);
                gridPaint.setAlpha(153);
                labelPaint.setColor(dangerousColor);
            }
            // Adding half the label height to the y centers the text on its line.
            canvas.drawText(label, getPaddingLeft() + contentWidth - labelWidth,
                    baseY - rateHeight * i + labelHeight / 2, labelPaint);
            gridPath.reset();
            gridPath.moveTo(getPaddingLeft(), baseY - rateHeight * i);
            gridPath.lineTo(getPaddingLeft() + contentWidth - 10 - labelWidth, baseY - rateHeight * i);
            canvas.drawPath(gridPath, gridPaint);
        }

        drawLevelLabels(canvas);
    }

    /**
     * Builds one closed fill shape and one baseline strip per start/end pair of improve and lose
     * indices, using the points from computePoints. Both path lists are set to null first, so
     * drawRanges skips a kind that has no indices.
     */
    private void buildRangePaths() {
        final int total = dataList.size();
        improvePaths = null;
        losePaths = null;
        final float baseY = getPaddingTop() + contentHeight - textHeight - 10;
        if (improveIndices != null && improveIndices.size() > 0) {
            // Build improve paths and rects
            improvePaths = new LinkedList<>();
            improveRects = new LinkedList<>();
            final int size = improveIndices.size();
            int startIndex;
            int endIndex;
            Path tmpPath;
            PointF first;
            PointF previous;
            PointF current;
            RectF tmpRect;
            float startX;
            float midX;
            float midY;
            // The bound drops a trailing unpaired index; for example, five indices give two
            // ranges.
            for (int i = 0, length = size - size % 2; i < length; i += 2) {
                tmpPath = new Path();
                startIndex = improveIndices.get(i);
                endIndex = improveIndices.get(i + 1);
                // startIndex must be a valid index into points; only the end index is clamped
                // below.
                first = points.get(startIndex);
                previous = first;
                startX = first.x;
                // For close
                tmpPath.moveTo(first.x, baseY);
                tmpPath.lineTo(first.x, first.y);
                // Clamps the end to the last sample, so an end index past the data still closes
                // the range.
                int nextIndex = Math.min(endIndex, total - 1);
                // Uses the same midpoint smoothing as the data line. Example: the pair (2, 5) adds
                // curves controlled by points 2 and 3, ending at the midpoints of 2–3 and 3–4,
                // then a straight line reaches point 5.
                for (int j = startIndex + 1; j < nextIndex; j++) {
                    current = points.get(j);
                    midX = (previous.x + current.x) / 2;
                    midY = (previous.y + current.y) / 2;
                    tmpPath.quadTo(previous.x, previous.y, midX, midY);
                    previous = current;
                }
                // Build Background rect
                final PointF end = points.get(nextIndex);
                tmpPath.lineTo(end.x, end.y);
                // Close path
                tmpPath.lineTo(end.x, baseY);
                tmpPath.lineTo(startX, baseY);
                tmpPath.close();
                // Record background rect
                tmpRect = new RectF();
                tmpRect.set(startX, baseY - 4, end.x, baseY);
                improveRects.add(tmpRect);
                improvePaths.add(tmpPath);
            }
        }

        // Mirrors the improve branch for the lose indices, with the same pairing, clamping and
        // shapes.
        if (loseIndices != null && loseIndices.size() > 0) {
            // Build lose paths and rects
            losePaths = new LinkedList<>();
            loseRects = new LinkedList<>();
            final int size = loseIndices.size();
            int startIndex;
            int endIndex;
            Path tmpPath;
            PointF first;
            PointF previous;
            PointF current;
            RectF tmpRect;
            float startX;
            float midX;
            float midY;
            for (int i = 0, length = size - size % 2; i < length; i += 2) {
                tmpPath = new Path();
                startIndex = loseIndices.get(i);
                endIndex = loseIndices.get(i + 1);
                first = points.get(startIndex);
                previous = first;
                startX = first.x;
                // For close
                tmpPath.moveTo(first.x, baseY);
                tmpPath.lineTo(first.x, first.y);
                int nextIndex = Math.min(endIndex, total - 1);
                for (int j = startIndex + 1; j < nextIndex; j++) {
                    current = points.get(j);
                    midX = (previous.x + current.x) / 2;
                    midY = (previous.y + current.y) / 2;
                    tmpPath.quadTo(previous.x, previous.y, midX, midY);
                    previous = current;
                }
                // Build Background rect
                final PointF end = points.get(nextIndex);
                tmpPath.lineTo(end.x, end.y);
                // Close path
                tmpPath.lineTo(end.x, baseY);
                tmpPath.lineTo(startX, baseY);
                tmpPath.close();
                // Record background rect
                tmpRect = new RectF();
                tmpRect.set(startX, baseY - 4, end.x, baseY);
                loseRects.add(tmpRect);
                losePaths.add(tmpPath);
            }
        }
    }

    /**
     * Compute points and build data paths, called from {@link #updateGradient()}
     */
    private void computePoints() {
        // Points are rebuilt from scratch, one per sample, in list order.
        points.clear();
        final int start = getPaddingLeft();
        final int size = dataList.size();
        // Width of the time axis in milliseconds: timeStep minutes times gridSteps. Example: 10
        // minutes and 3 steps give 1,800,000 ms.
        final long gridDuration = 60000L * (timeStep * gridSteps);
        final float baseY = getPaddingTop() + contentHeight - textHeight - 10;
        for (int i = 0; i < size; i++) {
            HeartRateSample heartRateSample = dataList.get(i);
            // x scales sample time against that duration; y puts dangerStartRate ten rows above
            // the baseline. Example: with rateHeight 30 and dangerStartRate 180, a rate of 126
            // lands 210 px above the baseline, on the row 7 line, and a time of 900,000 ms lands
            // at half the width.
            PointF tmp = new PointF(start + heartRateSample.time * contentWidth / gridDuration,
                    baseY - heartRateSample.heartRate * rateHeight * 10 / dangerStartRate);
            // Update current info
            if (i == currentIndex) {
                currentX = tmp.x;
                currentY = tmp.y;
            }
            points.add(tmp);
        }
        linePath.reset();
        // A path needs at least two samples; with one or none, linePath stays empty.
        if (size > 1) {
            // Create Path
            PointF previous = null;
            PointF current;
            float midX;
            float midY;
            for (int i = 0; i < size; i++) {
                current = points.get(i);
                if (i == 0) {
                    linePath.moveTo(current.x, current.y);
                } else {
                    midX = (previous.x + current.x) / 2;
                    midY = (previous.y + current.y) / 2;
                    // The first segment is a straight line to the first midpoint. Each later
                    // sample is the control point of a curve ending at the next midpoint, except
                    // the current sample, which is joined by a straight line so the curve passes
                    // exactly through the bubble's tip. If currentIndex is 1, the first branch
                    // wins.
                    if (i == 1) {
                        linePath.lineTo(midX, midY);
                    } else if (i == currentIndex) {
                        linePath.lineTo(current.x, current.y);
                    } else {
                        linePath.quadTo(previous.x, previous.y, midX, midY);
                    }
                }
                previous = current;
            }
            // Ends with a straight line to the last sample, since the smoothing stops at the last
            // midpoint.
            linePath.lineTo(previous.x, previous.y);
        }
    }
}
