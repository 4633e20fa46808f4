/*
 * Draws a horizontal bar chart of training groups, with one gradient bar for each training entry
 * and a shorter bar for the rest entry after it, plus the duration text of each entry and a dashed
 * minute grid. setData counts the entries, picks the axis maximum, computes and applies the view
 * height, and then requests a redraw. onMeasure uses the stored height once data is loaded.
 * onSizeChanged builds the gradient shaders that onDraw paints with, so a size pass with a
 * non-zero width must happen before bars get their gradient. The textBounds field is shared:
 * setData fills it and onDraw reuses it for the label column width and the bottom label height.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;

import java.util.List;

import companion.misc.FontHelper;
import companion.misc.R;

public class TrainingView extends View {
    /**
     * These pixel defaults are overwritten by loadResources during construction.
     */
    private int trainHeight = 30;
    private int restHeight = 20;
    private int innerInterval = 10;
    private int groupInterval = 15;

    private String timeAxisFormat;
    private String lapTimeFormat;
    private String groupsFormat;

    private int whiteColor;
    private int trainStartColor;
    private int trainEndColor;
    private int restStartColor;
    private int restEndColor;

    private List<UiTrain> trains;

    private int smallTextSize;
    private int largeTextSize;
    private int strokeWidth;

    /**
     * textPaint draws the axis line, dots, group titles and grid labels at half opacity.
     * timeTextPaint draws the durations.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint trainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path gridPath = new Path();

    private int labelGap = 10;
    /**
     * The axis maximum in minutes. It stays a multiple of 3 so that the three grid lines get
     * whole-minute labels.
     */
    private int scaleMax = 3;
    private int speedTextWidth;
    private Rect textBounds = new Rect();
    private RectF barRect = new RectF();

    private LinearGradient trainGradient;
    private LinearGradient restGradient;
    /**
     * trainCount and groupCount always match, because each Train entry adds one to both.
     */
    private int trainCount;
    private int relaxCount;
    private int groupCount;
    private int measuredHeight;
    private int measuredWidth;

    public TrainingView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public TrainingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public TrainingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    private boolean dataLoaded;

    /**
     * Expects entries alternating Train, Relax, starting at index 0, because onDraw reads the
     * train at (i-1)*2 and its rest at (i-1)*2+1. getLayoutParams must be non-null here, so call
     * this only after the view has layout params.
     */
    public void setData(List<UiTrain> trains, int ignored) {
        this.trains = trains;
        updateScale(trains);
        trainCount = 0;
        relaxCount = 0;
        groupCount = 0;
        for (UiTrain train : trains) {
            if (train.type == UiTrain.Type.Train) {
                ++trainCount;
                ++groupCount;
            } else if (train.type == UiTrain.Type.Relax) {
                ++relaxCount;
            }
        }

        // Measures a sample two-field duration string to get a fixed width for the right-hand time
        // column.
        String text = String.format(lapTimeFormat, 10, 10);
        timeTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        speedTextWidth = textBounds.width();
        String title = String.format(groupsFormat, groupCount);
        // textBounds keeps the title bounds for the largest group number. onDraw uses them for the
        // left label column and the bottom label row.
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        // Adds one gap above each group plus one at the end. For example, 2 groups with interval
        // 15 and group height 60 give 15*3 + 2*60 = 165, plus padding, labelGap and the title
        // height.
        measuredHeight = groupInterval * (groupCount + 1) +
                groupCount * (trainHeight + restHeight + innerInterval) +
                getPaddingTop() + getPaddingBottom() + labelGap + textBounds.height();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = measuredHeight;
        setLayoutParams(layoutParams);
        // From now on onMeasure uses the computed height instead of the parent's spec.
        dataLoaded = true;
        invalidate();
    }

    private void loadResources() {
        Resources res = getResources();
        timeAxisFormat = res.getString(R.string.health_sport_detail_time_format);
        lapTimeFormat = res.getString(R.string.health_sport_share_time_format_speed);
        groupsFormat = res.getString(R.string.health_sport_detail_training_groups);
        whiteColor = res.getColor(android.R.color.white);
        trainStartColor = res.getColor(R.color.health_sport_training_start);
        trainEndColor = res.getColor(R.color.health_sport_training_end);
        restStartColor = res.getColor(R.color.health_sport_training_rest_start);
        restEndColor = res.getColor(R.color.health_sport_training_rest_end);
        smallTextSize = res.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        largeTextSize = res.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
        strokeWidth = res.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        trainHeight = res.getDimensionPixelSize(R.dimen.health_sport_detail_training_height);
        restHeight = res.getDimensionPixelSize(R.dimen.health_sport_detail_training_rest_height);
        innerInterval = res.getDimensionPixelSize(R.dimen.health_sport_detail_training_internal_interval);
        groupInterval = res.getDimensionPixelSize(R.dimen.health_sport_detail_training_group_interval);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        loadResources();
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(smallTextSize);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.health_sport_text_inside));
        // 0x80 is roughly half opacity, and it applies to every element drawn with textPaint.
        textPaint.setAlpha(0x80);
        FontHelper.applyFont(getContext(), textPaint);

        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dashPaint.setColor(whiteColor);
        dashPaint.setAlpha(60);
        // Dashes of 4 pixels on and 4 off for the grid lines.
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));
        FontHelper.applyFont(getContext(), dashPaint);

        timeTextPaint.setTextSize(largeTextSize);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setColor(whiteColor);
        FontHelper.applyFont(getContext(), timeTextPaint);
    }

    /**
     * Scans every entry, rests included, taking truncated whole minutes. If all entries are under
     * a minute, the previous scaleMax is kept.
     */
    private void updateScale(List<UiTrain> trains) {
        int maxTrain = 0;
        for(UiTrain train : trains) {
            int trainMin = (int) (train.duration / 1000 / 60);
            maxTrain = trainMin > maxTrain ? trainMin : maxTrain;
        }
        if (maxTrain > 0) {
            // Gives the next multiple of 3 strictly above maxTrain. For 4 minutes that is 3 - 1 +
            // 4 = 6, for 3 it is 3 - 0 + 3 = 6, and for 6 it is 9.
            scaleMax = 1 + 1 + 1 - maxTrain % 3 + maxTrain;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!dataLoaded) {
            // Before data arrives, the height requested by the parent is used as it is.
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With zero width the gradients would be degenerate, so they are not built until a real
        // width is known.
        if (measuredWidth == 0) {
            return;
        }
        // Each gradient is created only once and then kept. It runs diagonally from the top-left
        // padding corner to two thirds of the width at bar height.
        if (trainGradient == null) {
            trainGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + measuredWidth * 2 / 3, getPaddingTop() + trainHeight,
                    trainStartColor, trainEndColor, Shader.TileMode.CLAMP);
            trainPaint.setShader(trainGradient);
        }
        if (restGradient == null) {
            restGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + measuredWidth * 2 / 3, getPaddingTop() + restHeight,
                    restStartColor, restEndColor, Shader.TileMode.CLAMP);
            restPaint.setShader(restGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int margin = 10;
        // Bars end at two thirds of the width. The space to the right holds the duration text.
        final int marginRight = measuredWidth * 2 / 3;
        // The axis sits just right of the widest group title, which is measured in setData.
        int startX = margin + getPaddingLeft() + textBounds.width();
        canvas.drawLine(startX, getPaddingTop(),
                startX, measuredHeight - getPaddingBottom() -
                labelGap - textBounds.height(), textPaint);

        final int groupHeight = trainHeight + restHeight + innerInterval;
        for (int i = 1; i <= groupCount; ++i) {
            // Despite its name this holds whole seconds, because duration is divided by 1000 only.
            int trainMillis = (int) (trains.get((i - 1) * 2).duration / 1000);

            int verticalTop = groupInterval * i + getPaddingTop() +
                    (i - 1) * groupHeight;
            // Scales seconds against scaleMax minutes, multiplying before dividing to keep integer
            // precision. For example, a 300px span, 120s and scaleMax 6 give 300*120/6/60 = 100px.
            // The bar starts 3px right of the axis.
            barRect.set(startX + 3, verticalTop, startX + (marginRight - startX) * trainMillis / scaleMax / 60,
                    trainHeight + verticalTop);
            // A 5px dot on the axis marks the train row.
            canvas.drawCircle(startX, verticalTop + trainHeight / 2, 5, textPaint);

            timeTextPaint.setAlpha(255);
            String data = String.format(lapTimeFormat,
                    trainMillis / 60, trainMillis % 60);
            // Subtracting the average of descent and ascent centres the text vertically on the
            // bar's middle line.
            canvas.drawText(data, measuredWidth - getPaddingLeft() - getPaddingRight() - speedTextWidth - margin,
                    verticalTop + trainHeight / 2 - (timeTextPaint.descent() + timeTextPaint.ascent()) / 2,
                    timeTextPaint);
            canvas.drawRoundRect(barRect, trainHeight / 2, trainHeight / 2, trainPaint);

            String title = String.format(groupsFormat, i);
            // The title is centred vertically on the whole group, covering both the train and rest
            // rows.
            canvas.drawText(title, getPaddingLeft(),
                    verticalTop + (trainHeight + restHeight + innerInterval) / 2 +
                            + textBounds.height() / 2, textPaint);

            // Moves the cursor past the train bar and the inner gap to the top of the rest row.
            verticalTop += trainHeight;
            verticalTop += innerInterval;
            // The last group has no rest entry when relaxCount < trainCount
            canvas.drawCircle(startX, verticalTop + restHeight / 2, 5, textPaint);
            // Earlier groups always read a rest entry at the odd index. The last group reads one
            // only if there are at least as many rests as trains.
            if (i != groupCount || relaxCount >= trainCount) {
                int restMillis = (int) (trains.get((i - 1) * 2 + 1).duration / 1000);
                // The lower alpha makes rest durations look dimmer than train durations.
                timeTextPaint.setAlpha(80);
                data = String.format(lapTimeFormat,
                        restMillis / 60, restMillis % 60);
                canvas.drawText(data, measuredWidth - getPaddingLeft() - getPaddingRight() - speedTextWidth - margin,
                        verticalTop + restHeight / 2 - (timeTextPaint.descent() + timeTextPaint.ascent()) / 2,
                        timeTextPaint);
                barRect.set(startX + 3, verticalTop, startX + restMillis * (marginRight - startX) / scaleMax / 60,
                        verticalTop + restHeight);
                canvas.drawRoundRect(barRect, restHeight / 2, restHeight / 2, restPaint);
            }
        }

        // Draws three dashed lines at 1/3, 2/3 and 3/3 of the bar span. With scaleMax 6 they are
        // labelled 2, 4 and 6.
        for (int i = 1; i <= 3; ++i) {
            int offsetX = (marginRight - startX) * i / 3 + startX;
            gridPath.reset();
            gridPath.moveTo(offsetX, getPaddingTop());
            gridPath.lineTo(offsetX, measuredHeight - getPaddingBottom() -
                    labelGap - textBounds.height());
            canvas.drawPath(gridPath, dashPaint);
            String label = String.format(timeAxisFormat, (scaleMax / 3 * i));
            // The label is shifted left by half the stored title width and placed vertically in
            // the bottom labelGap row.
            canvas.drawText(label, offsetX - textBounds.width() / 2,
                    measuredHeight - getPaddingBottom() - labelGap / 2 + textBounds.height() / 2 -
                            (textPaint.descent() + textPaint.ascent()) / 2,
                    textPaint);
        }
    }
}
