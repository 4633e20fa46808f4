/*
 * Draws stride length over time as a line over a gradient-filled area, on a four-row dashed grid
 * with time labels under the x axis. setData stores the samples and measures a sample label to
 * size the bottom label band. If the view already has a size, it also recomputes the plot height
 * and rebuilds the paths. onMeasure and onSizeChanged keep the plot area and paths in step with
 * the view size, while buildPath derives the rounded y scale that drawAxes uses for its labels.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import companion.misc.FontHelper;
import companion.misc.NoDataRenderer;
import companion.misc.R;
import companion.misc.SportDetailBinder;
import companion.misc.StrideSample;

public class StrideView extends View {

    private String timeFormat;

    private int strokeWidth;
    private int dataStrokeWidth;
    private int textColor;
    private int textSize;
    /**
     * Number of x-axis intervals; the time span is interval × x minutes and ticks sit at x + 1
     * positions.
     */
    private int x = 3;
    private int interval;

    private int plotWidth;
    private int plotHeight;
    /**
     * Top of the y scale in stride units; buildPath replaces it with the rounded maximum of the
     * data.
     */
    private float maxValue = 0.8f;
    /**
     * Top of the y scale multiplied by 100; the default gives integer labels 50, 100, 150 and 200
     * on an empty chart.
     */
    private int maxScale = 200;
    private int textWidth;
    private int textHeight;
    private List<? extends StrideSample> strides;
    private LinearGradient gradient;

    private Path linePath = new Path();
    private Path fillPath = new Path();

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path tickPath = new Path();
    /**
     * Colour defaults, kept when no attribute set is passed or an attribute is absent.
     */
    private int textColorValue = -1;
    private int startColor = -1;
    private int endColor = -1;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private boolean empty = true;
    /**
     * Screen positions of the strides, rebuilt on every buildPath call.
     */
    private List<PointF> points = new ArrayList<PointF>();
    private boolean decimalLabels;

    public StrideView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public StrideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public StrideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        loadResources();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(strokeWidth);
        FontHelper.applyFont(getContext(), textPaint);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        // Load attributes
        if (attrs != null) {
            // Styled attributes supply the text colour and the two gradient end colours.
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.StrideView, defStyle, 0);

            textColorValue = a.getColor(
                    R.styleable.StrideView_text_Color,
                    textColorValue);

            startColor = a.getColor(
                    R.styleable.StrideView_startColor,
                    startColor);

            endColor = a.getColor(
                    R.styleable.StrideView_endColor,
                    endColor);

            // The TypedArray has to be recycled after use.
            a.recycle();
        }

        // Set up the text paint color
        textPaint.setColor(textColorValue);

        gridPaint.setStrokeWidth(strokeWidth);
        FontHelper.applyFont(getContext(), gridPaint);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // White is set before the alpha, since setColor resets alpha; alpha 50 keeps the grid
        // faint.
        gridPaint.setColor(getResources().getColor(android.R.color.white));
        gridPaint.setAlpha(50);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void loadResources() {
        Resources resources = getResources();
        timeFormat = resources.getString(R.string.health_sport_detail_time_format);
        textColor = resources.getColor(R.color.health_sport_text_stride);
        textSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        strokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        dataStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
    }

    public void setData(List<? extends StrideSample> points, boolean decimalLabels, int interval) {
        this.strides = points;
        empty = SportDetailBinder.isEmptyList(points);
        this.decimalLabels = decimalLabels;
        this.interval = interval;
        // A sample time label fixes the height of the bottom label band and the label width used
        // to align x labels.
        String maxStride = String.format(timeFormat, 20);
        textPaint.getTextBounds(maxStride, 0, maxStride.length(), textBounds);
        textHeight = textBounds.height();
        textWidth = textBounds.width();
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Setting the layout params requests a layout. If the view already has a size, the path
        // for the new data is built here, because onSizeChanged runs only when the size changes.
        setLayoutParams(lp);
        // Rebuilding requires a laid-out view, since positions scale with the current plot size.
        if (!empty && getWidth() > 0) {
            plotHeight = getHeight() - getPaddingTop() - getPaddingBottom() - textHeight - strokeWidth;
            buildPath();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        plotWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Leaves a band of textHeight + strokeWidth under the plot for the x labels, so textHeight
        // must come from setData before measuring to reserve it.
        plotHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - textHeight - strokeWidth;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAxes(canvas);
        if (!empty) {
            fillPaint.setShader(gradient);
            canvas.drawPath(fillPath, fillPaint);

            linePaint.setColor(textColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dataStrokeWidth);
            canvas.drawPath(linePath, linePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is created once, on the first size change after plotHeight is known; later
        // size changes keep it.
        if (plotHeight != 0 && gradient == null) {
                gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(), getPaddingLeft(), getPaddingTop() + plotHeight, startColor, endColor, Shader.TileMode.CLAMP);
        }

        if (!empty) {
            buildPath();
        }
    }

    // 轴和横向间距虚线的绘制
    private void drawAxes(Canvas canvas) {

        // The x axis is the bottom edge of the plot area; the labels go below it inside the
        // reserved band.
        canvas.drawLine(getPaddingLeft(), getPaddingTop() + plotHeight,
                getPaddingLeft() + plotWidth, getPaddingTop() + plotHeight,
                textPaint);
        for (int i = 0; i <= x; i++) {
            String label = String.format(timeFormat, interval * i);

            canvas.drawCircle(
                    getPaddingLeft() + plotWidth * i / x,
                    getPaddingTop() + plotHeight, 5, textPaint
            );

            tickPath.reset();
            tickPath.moveTo(getPaddingLeft() + (plotWidth * i / x), getPaddingTop() + plotHeight);
            tickPath.lineTo(getPaddingLeft() + (plotWidth * i / x), getPaddingTop());
            // Vertical dashed lines only for inner ticks; the first and last ticks get no line.
            if (i != 0 && i != x) {
                canvas.drawPath(tickPath, gridPaint);
            }

            // first one on left side
            if (i == 0) {
                // Label baseline sits below the axis, vertically centred in the label band using
                // half of descent + ascent.
                canvas.drawText(label,
                        getPaddingLeft(),
                        getPaddingTop() + plotHeight + strokeWidth + textHeight / 2 + 5 - (textPaint.descent() + textPaint.ascent()) / 2,
                        textPaint);
                // last one on right side
            } else if (i == x) {
                canvas.drawText(label,
                        getPaddingLeft() + plotWidth - textWidth,
                        getPaddingTop() + plotHeight + strokeWidth + textHeight / 2 + 5 - (textPaint.descent() + textPaint.ascent()) / 2,
                        textPaint);
                // other ones in center of their tick point
            } else {
                canvas.drawText(label,
                        getPaddingLeft() + (plotWidth * i / x) - textWidth / 2,
                        getPaddingTop() + plotHeight + strokeWidth + textHeight / 2 + 5 - (textPaint.descent() + textPaint.ascent()) / 2,
                        textPaint);
            }
        }

        for (int i = 1; i <= 4; i++) {
            String yLabel;
            if (decimalLabels) {
                // Example: maxValue 1.6 gives labels 0.4, 0.8, 1.2 and 1.6.
                yLabel = String.format("%.1f", (maxValue / 4.0f * i));
            } else {
                // Empty charts step by a quarter of maxScale; with data, each label is maxScale ×
                // i / 400 in integer arithmetic.
                int value = empty ? maxScale / 4 * i : maxScale * i / 400;
                yLabel = String.valueOf(value);
            }

            textPaint.getTextBounds(yLabel, 0, yLabel.length(), textBounds);
            // Label i sits on the grid line i quarters up from the axis.
            canvas.drawText(yLabel, getPaddingLeft() + 5, getPaddingTop() + plotHeight * (4 - i) / 4 + textHeight / 2, textPaint);
            tickPath.reset();
            // Grid lines start 10 px right of this row's label.
            tickPath.moveTo(getPaddingLeft() + (10 + textBounds.width()), getPaddingTop() + (plotHeight * (4 - i) / 4));
            tickPath.lineTo(getPaddingLeft() + plotWidth, getPaddingTop() + (plotHeight * (4 - i) / 4));
            canvas.drawPath(tickPath, gridPaint);
        }
        // Passes the empty flag and a point three eighths of the plot height below the top,
        // horizontally at the left padding plus half the view width.
        NoDataRenderer.drawNoData(canvas, empty, getPaddingLeft() + getWidth()/2, getPaddingTop() + plotHeight * 3 / 8, true);
    }

    // 对步幅数据点进行平滑
    private void buildPath() {

        final int l = getPaddingLeft();
        final int t = getPaddingTop();
        points.clear();

        final int numPoints = strides.size();
        // Finds the largest stride, which sets the y scale.
        maxValue = 0;
        for (StrideSample point : strides) {
            float value = point.getStride();
            if (value > maxValue)
                maxValue = value;
        }

        // Rounds the maximum up to the next multiple of 0.4 above it. For example, 1.23 gives 12,
        // then 16, then 160, and maxValue becomes 1.6; 0.95 gives 9, 12, 120 and 1.2.
        maxScale = (int) (maxValue * 100) / 10;
        maxScale = (maxScale + 4 - (maxScale % 4)) * 10;
        maxValue = (float)maxScale / 100;
        // Full x span in milliseconds, matching the label range of interval × x minutes.
        final long duration = 60L * 1000L * (interval * x);

        for (int i = 0; i < numPoints; i++) {
            StrideSample point = strides.get(i);
            // A stride equal to maxValue reaches the top of the plot, and zero lies on the axis.
            PointF plottedPoint = new PointF(l + point.getTime() * plotWidth / duration,
                    t + plotHeight * (1 - point.getStride() / maxValue));
            points.add(plottedPoint);
        }

        linePath.reset();
        int n = points.size();
        if (n > 1) {
            PointF lastPoint = null;
            for (int i = 0; i < n; i++) {
                PointF point = points.get(i);
                if (i == 0) {
                    linePath.moveTo(point.x, point.y);
                } else {
                    // Midpoint between neighbouring points; after the first straight segment, each
                    // quadratic segment uses the previous point as its control point and ends at
                    // this midpoint.
                    float cx = (lastPoint.x + point.x) / 2;
                    float cy = (lastPoint.y + point.y) / 2;
                    if (i == 1) {
                        // for second point (first interval) just draw line
                        linePath.lineTo(cx, cy);
                    } else {
                        linePath.quadTo(lastPoint.x, lastPoint.y, cx, cy);
                    }
                }
                lastPoint = point;
            }
            // if we have more than one point, the last point should be a line to the end point
            linePath.lineTo(lastPoint.x, lastPoint.y);
        }

        // Needs at least one point; callers only run buildPath with non-empty data.
        PointF first = points.get(0);
        PointF last = points.get(n - 1);
        fillPath.reset();
        fillPath.addPath(linePath);
        // Closes the area down to the axis under the last and first points so the gradient fills
        // beneath the line.
        fillPath.lineTo(last.x, t + plotHeight);
        fillPath.lineTo(first.x, t + plotHeight);
        fillPath.close();
    }
}
