/*
 * Draws a circular daily-step dial with the last sync time, the phone's step count, a distance
 * figure and watch step and distance figures around it, and animates the dial up from zero. Data
 * enters through refreshData, which reads phone and wear summaries plus the daily goal and turns
 * them into a percent in level. onDraw starts a Handler-driven easing animation the first time
 * level is positive, then draws the outer ring, the progress arc and the text. onMeasure must run
 * before drawing, because applySize fills the margins, strokes, colors and text sizes that every
 * draw step reads. The sync time is kept in the "health" shared preferences, and a touch flag
 * decides whether openStepCenter acts.
 */
package com.torsazo.companion.health.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsazo.companion.health.DataSyncService;
import com.torsazo.companion.health.StepCenterActivity;
import com.torsazo.companion.health.provider.PhoneHealthProvider;
import com.torsazo.companion.health.sport.data.pojo.SportDataType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import mms.AccountManager;
import mms.SyncManager;
import mms.TimeUtils;
import mms.HealthSummary;
import mms.SyncObserver;
import mms.UnitFormatterFactory;

/**
 * The view is its own Handler.Callback, so MSG_ANIMATE ticks posted by onDraw and handleMessage
 * come back to handleMessage on the handler's thread.
 */
public class ProgressView extends View implements Handler.Callback {
    /**
     * Android measures arc angles clockwise from the 3 o'clock direction, so 270 degrees starts
     * every arc at the top of the circle.
     */
    private final static float DEGREE_START = 270f;
    private final static float DEGREE_SWEEP_SIZE = 360f;
    /**
     * Minimum sweep in degrees, so 0% still shows a short stub; sweep = 355 * p / 100 + 5, e.g.
     * 50% gives 182.5 degrees.
     */
    private final static float PROGRESS_SHORTEST = 5f;

    private final static int MSG_ANIMATE = 0x00;

    private Context context;
    private Handler handler;
    private Observer observer;

    private int primaryColor;
    private int accentColor;
    private int subColor;

    private Typeface robotoTypeface;
    private Typeface defaultTypeface;

    private int largeTextSize;
    private int midTextSize;
    private int smallTextSize;
    private int unitTextSize;
    private int tinyTextSize;
    private int labelTextSize;
    private int bodyTextSize;

    // user daily goal, steps
    private int dailyGoal;
    // user steps data of phone
    private HealthSummary phoneData;
    // user steps data of wear
    private HealthSummary wearData;

    /**
     * level is the percent of the daily goal and may exceed 100; animatedLevel is the eased value
     * drawn while animating is true.
     */
    private boolean animating = false;
    private float animatedLevel = 0;
    private float level = 0;

    /**
     * Wall-clock millis when the animation began; handleMessage measures elapsed time from it.
     */
    private long animStartTime;

    /**
     * Geometry in pixels, all derived from the measured width in applySize and read by the draw
     * and coordinate helpers.
     */
    private float marginTop;
    private float marginOuter;
    private float marginInner;
    private float outerStroke;
    private float innerStroke;
    private float tickStrokeWidth;
    private float tickStrokeInner;

    private float strokeSmall;
    private float leftEdge;
    private float topEdge;
    private float topInner;

    /**
     * Reused by every drawArc call and also read by onTouchEvent, so hit tests use whatever box
     * the last onDraw left here: the track box below 100%, the inner box above.
     */
    private RectF arcBounds = new RectF();

    private Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set by each touch event from its position and read by openStepCenter.
     */
    private boolean touched;

    /**
     * Persists the time through setSyncTime; the next onDraw reads it back from preferences.
     */
    public static void updateSyncTime(ProgressView view, long syncTime) {
        view.setSyncTime(syncTime);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Gradient end points use the margin fields as they stand during construction; applySize
        // later updates stroke widths but does not rebuild these shaders.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int startColor = context.getResources().getColor(2131558650);
        int endColor = context.getResources().getColor(2131558649);
        // Half the display width is used as the x of both gradient points, so the colors change
        // from top to bottom.
        int centerY = width / 2;
        LinearGradient linearGradient = new LinearGradient
                (centerY, marginOuter, centerY, width - marginOuter,
                        startColor, endColor, Shader.TileMode.MIRROR);
        outerPaint.setShader(linearGradient);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(outerStroke);
        outerPaint.setAntiAlias(true);

        startColor = context.getResources().getColor(2131558650);
        endColor = context.getResources().getColor(2131558648);
        LinearGradient innerGradient = new LinearGradient
                (centerY, topInner, centerY, width + topInner,
                        startColor, endColor, Shader.TileMode.MIRROR);
        innerPaint.setShader(innerGradient);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(marginInner);
        outerPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(context.getResources().getColor(2131558647));

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeSmall);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(context.getResources().getColor(2131558595));

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(context.getResources().getColor(2131558678));

        // The end-cap dots share the arc shaders so their colors match the arc they sit on.
        dotPaint.setShader(linearGradient);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        dotPaintInner.setShader(innerGradient);
        dotPaintInner.setStyle(Paint.Style.FILL);
        dotPaintInner.setAntiAlias(true);

        // Messages sent through this handler are delivered to handleMessage below.
        handler = new Handler(this);

        textPaint.setAntiAlias(true);
        // Loads a light font from a fixed system font path for the large numbers.
        robotoTypeface = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
        defaultTypeface = Typeface.DEFAULT;

        dailyGoal = AccountManager.getInstance(this.getContext()).getDailyGoal();
        // phoneData starts as an empty summary so text drawing has values before refreshData runs.
        phoneData = new HealthSummary();
    }

    public void refreshData() {
        phoneData = PhoneHealthProvider.getPhoneSummary(getContext());
        wearData = PhoneHealthProvider.getWearSummary(getContext());
        // A zero goal is replaced by 70% of the steps, e.g. 1000 steps gives 700; setAllText later
        // divides this field by 1000 and formats it as a distance.
        if (phoneData.goal == 0) {
            phoneData.goal = (int) (phoneData.steps * 0.7f);
        }
        if (wearData.goal == 0) {
            wearData.goal = (int) (wearData.steps * 0.7f);
        }
        dailyGoal = AccountManager.getInstance(this.getContext()).getDailyGoal();
        // Percent truncated to an int, e.g. 12000 steps with a goal of 8000 gives 150; a goal of 0
        // makes the float division infinite, which the cast clamps to Integer.MAX_VALUE (or NaN,
        // giving 0, when steps are also 0).
        level = (int) (100f * phoneData.steps / dailyGoal);

        // onDraw only starts the animation while animatedLevel is still 0, so after the first run
        // later refreshes draw the new level directly.
        invalidate();
    }

    /**
     * Worked example for size 1000: marginTop 118, marginOuter 250, outerStroke 34,
     * tickStrokeWidth 6, innerStroke 23, tickStrokeInner 4, strokeSmall 27, leftEdge 223, topEdge
     * 91, marginInner 273, topInner 141.
     */
    private void applySize(int size) {
        this.marginTop = (int) (size * 0.118f);
        this.marginOuter = (int) (size * 0.25f);
        this.outerStroke = (int) (size * 0.034f);
        this.tickStrokeWidth = (int) (size * 0.006f);

        this.innerStroke = (int) (outerStroke * 0.7f);
        this.tickStrokeInner = (int) (tickStrokeWidth * 0.7f);

        this.strokeSmall = (int) (outerStroke * 0.8f);
        // The outer ring sits strokeSmall further out than the track, so its edges are the track
        // margins minus that stroke.
        this.leftEdge = marginOuter - strokeSmall;
        this.topEdge = marginTop - strokeSmall;

        this.marginInner = marginOuter + innerStroke;
        this.topInner = marginTop + innerStroke;

        outerPaint.setStrokeWidth(outerStroke);
        trackPaint.setStrokeWidth(outerStroke);
        // drawProgressAbove100 resets this stroke to innerStroke before drawing, so this value is
        // not the one used for the inner arc.
        innerPaint.setStrokeWidth(marginInner);
        tickPaint.setStrokeWidth(tickStrokeWidth);
        ringPaint.setStrokeWidth(strokeSmall);

        primaryColor = getResources().getColor(2131558647);
        accentColor = getResources().getColor(2131558678);
        subColor = getResources().getColor(2131558642);

        // Text sizes come from dimension resources and are reloaded on every measure pass.
        largeTextSize = getResources().getDimensionPixelSize(2131230960);
        midTextSize = getResources().getDimensionPixelSize(2131230959);
        smallTextSize = getResources().getDimensionPixelSize(2131230958);
        unitTextSize = getResources().getDimensionPixelSize(2131230957);
        tinyTextSize = getResources().getDimensionPixelSize(2131230956);
        labelTextSize = getResources().getDimensionPixelSize(2131230955);
        bodyTextSize = getResources().getDimensionPixelSize(2131230954);
    }

    /**
     * Registers at most one SyncObserver for this view; repeated calls keep the existing one.
     */
    private void registerObserver() {
        if (observer == null) {
            observer = new SyncObserver(this);
            SyncManager.getInstance().addObserver(observer);
        }
    }

    /**
     * Removing and nulling the observer lets a later startObserving register a fresh one.
     */
    private void unregisterObserver() {
        if (observer != null) {
            SyncManager.getInstance().removeObserver(observer);
            observer = null;
        }
    }

    /**
     * Callers pair this with stopObserving so the sync manager does not keep holding the view.
     */
    public void startObserving() {
        registerObserver();
    }

    public void stopObserving() {
        unregisterObserver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Every event, including the release, overwrites the flag, so it reflects only the latest
        // pointer position inside arcBounds.
        touched = (x > arcBounds.left
                && x < arcBounds.right
                && y > arcBounds.top
                && y < arcBounds.bottom);
        // Returning the superclass result keeps normal click handling working.
        return super.onTouchEvent(e);
    }

    /**
     * On Wi-Fi it asks the sync service to push to the cloud, otherwise to pull full data from the
     * wear device; refreshData then reads the provider at once and does not wait for the service.
     */
    public void syncData() {
        if (isWifiConnected()) {
            DataSyncService.startCommand(getContext(), "cmd_push_cloud");
        } else {
            DataSyncService.startCommand(getContext(), "cmd_pull_full_from_wear");
        }
        refreshData();
    }

    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager
                .getActiveNetworkInfo();
        // A null result means there is no active network; the active network must also be
        // connected and of Wi-Fi type.
        return netInfo != null
                && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Cubic ease-out: t = elapsed / duration - 1 runs from -1 to 0, so t^3 + 1 runs from 0 to 1;
     * with duration 1500, 750 ms elapsed and level 80, t = -0.5 and animatedLevel = 0.875 * 80 =
     * 70.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ANIMATE:
                long delta = System.currentTimeMillis();
                int duration = 1500;
                if (level > 100) {
                    // Longer laps get proportionally more time, e.g. level 250 animates over 3750
                    // ms.
                    duration = (int) (1500f * (level / 100));
                }

                if (delta < animStartTime + duration) {
                    float interpolation = (float) (delta - animStartTime) / (float) duration - 1;
                    animatedLevel = (interpolation * interpolation * interpolation + 1) * level;
                    invalidate();
                    // Re-posts itself every 20 ms until the duration has passed.
                    handler.sendEmptyMessageDelayed(MSG_ANIMATE, 20);
                } else {
                    // Clearing the flag makes onDraw draw the field level, so the last frame lands
                    // exactly on the target.
                    animating = false;
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only the width is honored; the height is always 0.875 of it, and applySize recomputes all
     * geometry for that width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        applySize(width);
        int height = (int) (width * 0.875f);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float level;
        // The local level shadows the field; the animation starts only when idle, never yet
        // animated and there is something to show.
        if (!this.animating && this.animatedLevel == 0 && this.level > 0) {
            this.animating = true;
            animStartTime = 0 + System.currentTimeMillis();
            handler.sendEmptyMessage(MSG_ANIMATE);
        }
        level = this.level;
        if (this.animating) {
            level = this.animatedLevel;
        }
        // draw ring
        arcBounds.top = topEdge;
        arcBounds.left = leftEdge;
        arcBounds.right = -leftEdge + canvas.getWidth();
        arcBounds.bottom = topEdge + arcBounds.right - arcBounds.left;
        canvas.drawArc(arcBounds, DEGREE_START, DEGREE_SWEEP_SIZE, false, ringPaint);

        if (level < 100f) {
            drawProgressBelow100(canvas, level);
        } else {
            // Above 100% only the remainder of the current lap is passed on, e.g. 250 becomes 50;
            // an exact 200 becomes 0 and draws just the 5-degree stub.
            drawProgressAbove100(canvas, level - (int) (level / 100f) * 100f);
        }

        // Text is drawn last so it sits above the arcs.
        setAllText(canvas);

    }

    /**
     * Draws the full track, then the progress arc from the top with round dots on both ends, a
     * small circle on the end dot and a chevron at the start.
     */
    void drawProgressBelow100(Canvas canvas, float progress) {
        // Holds the full canvas width; the coordinate helpers halve it to find the center x.
        float canvasHalfWidth = canvas.getWidth();
        float sweepSize = (DEGREE_SWEEP_SIZE - PROGRESS_SHORTEST) * (progress / 100f)
                + PROGRESS_SHORTEST;

        // draw track circle
        arcBounds.top = marginTop;
        arcBounds.left = marginOuter;
        arcBounds.right = -marginOuter + canvas.getWidth();
        arcBounds.bottom = marginTop + arcBounds.right - arcBounds.left;
        trackPaint.setColor(context.getResources().getColor(2131558594));
        canvas.drawArc(arcBounds, DEGREE_START, DEGREE_SWEEP_SIZE, false, trackPaint);

        // draw progress line
        float pX = circleX(canvasHalfWidth, DEGREE_START);
        float pY = circleY(canvasHalfWidth, DEGREE_START);
        canvas.drawCircle(pX, pY, outerStroke / 2f, dotPaint);
        canvas.drawArc(arcBounds, DEGREE_START, sweepSize, false, outerPaint);
        float endX = circleX(canvasHalfWidth, DEGREE_START + sweepSize);
        float endY = circleY(canvasHalfWidth, DEGREE_START + sweepSize);
        canvas.drawCircle(endX, endY, outerStroke / 2f, dotPaint);

        tickPaint.setStrokeWidth(tickStrokeWidth);
        canvas.drawCircle(endX, endY, outerStroke / 4f, tickPaint);
        int tickOffset = (int) (tickStrokeWidth / 2f);
        float tickLength = outerStroke / 4f;
        // The two lines meet at the start dot and open to the left, forming an arrowhead that
        // points in the clockwise drawing direction.
        canvas.drawLine(pX, pY + tickOffset, pX - tickLength, pY - tickLength, tickPaint);
        canvas.drawLine(pX, pY - tickOffset, pX - tickLength, pY + tickLength, tickPaint);
    }

    /**
     * Beyond one lap the whole track is redrawn in another color as the finished lap, and the
     * remainder is drawn on a smaller concentric box inset by innerStroke.
     */
    void drawProgressAbove100(Canvas canvas, float progress) {
        float canvasHalfWidth = canvas.getWidth();
        float sweepSize = (DEGREE_SWEEP_SIZE - PROGRESS_SHORTEST) * (progress / 100f)
                + PROGRESS_SHORTEST;
        // draw track bottom
        arcBounds.top = marginTop;
        arcBounds.left = marginOuter;
        arcBounds.right = -marginOuter + canvas.getWidth();
        arcBounds.bottom = marginTop + arcBounds.right - arcBounds.left;
        trackPaint.setColor(context.getResources().getColor(2131558649));
        canvas.drawArc(arcBounds, DEGREE_START, DEGREE_SWEEP_SIZE, false, trackPaint);

        float pX = ringX(canvasHalfWidth, DEGREE_START);
        float pY = ringY(canvasHalfWidth, DEGREE_START);
        canvas.drawCircle(pX, pY, innerStroke / 2f, dotPaintInner);

        // draw progress line
        arcBounds.top = topInner;
        arcBounds.left = marginInner;
        arcBounds.right = -marginInner + canvas.getWidth();
        arcBounds.bottom = topInner + arcBounds.right - arcBounds.left;
        // Overrides the marginInner width that applySize set, so the inner arc uses innerStroke.
        innerPaint.setStrokeWidth(innerStroke);
        canvas.drawArc(arcBounds, DEGREE_START, sweepSize, false, innerPaint);
        canvas.drawCircle(ringX(canvasHalfWidth, DEGREE_START + sweepSize),
                ringY(canvasHalfWidth, DEGREE_START + sweepSize), innerStroke / 2f, dotPaintInner);

        // Thinner tick strokes keep the end mark in scale with the narrower inner arc.
        tickPaint.setStrokeWidth(tickStrokeInner);
        canvas.drawCircle(ringX(canvasHalfWidth, DEGREE_START + sweepSize),
                ringY(canvasHalfWidth, DEGREE_START + sweepSize), innerStroke / 4f, tickPaint);
        int tickOffset = (int) (tickStrokeInner / 2f);
        float tickLength = innerStroke / 4f;
        canvas.drawLine(pX, pY + tickOffset, pX - tickLength, pY - tickLength, tickPaint);
        canvas.drawLine(pX, pY - tickOffset, pX - tickLength, pY + tickLength, tickPaint);
    }

    /**
     * Sets the percent directly, bypassing refreshData's computation from step data.
     */
    public void setLevel(int level) {
        this.level = level;
        invalidate();
    }

    /**
     * Radius equals the track box half-width and the center x is half the width; at 270 degrees
     * cos is 0 and sin is -1, so with width 1000 the point is (500, 118), the top of the track.
     */
    private float circleX(float canvasHalfWidth, float degree) {
        float radius = (canvasHalfWidth - marginOuter * 2f) / 2f;
        // Approximately pi / 180, converting degrees to radians for Math.cos and Math.sin.
        final float deg2Radius = 0.01745328f;
        return (float) (canvasHalfWidth / 2f + radius * Math.cos(degree * deg2Radius));
    }

    private float circleY(float canvasHalfWidth, float degree) {
        float radius = (canvasHalfWidth - marginOuter * 2f) / 2f;
        final float deg2Radius = 0.01745328f;
        return (float) (marginTop + radius + radius * Math.sin(degree * deg2Radius));
    }

    /**
     * Same construction as circleX but with the inner box margins, so points fall on the inner
     * arc.
     */
    private float ringX(float canvasHalfWidth, float degree) {
        float radius = (canvasHalfWidth - marginInner * 2f) / 2f;
        final float deg2Radius = 0.01745328f;
        return (float) (canvasHalfWidth / 2f + radius * Math.cos(degree * deg2Radius));
    }

    private float ringY(float canvasHalfWidth, float degree) {
        float radius = (canvasHalfWidth - marginInner * 2f) / 2f;
        final float deg2Radius = 0.01745328f;
        return (float) (topInner + radius + radius * Math.sin(degree * deg2Radius));
    }

    /**
     * A fresh Paint with no typeface is used, so widths are measured with the default font even
     * for text drawn in the light font.
     */
    private Rect measureText(String text, float textSize) {
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Starts the step center screen only when the latest touch fell inside arcBounds.
     */
    public void openStepCenter() {
        if (touched) {
            getContext().startActivity(new Intent(getContext(), StepCenterActivity.class));
        }
    }

    private String formatLevelText(int steps, int goal) {
        String level = getContext().getString(2131166473);
        if (steps > goal) {
            // The integer quotient plus one counts the lap in progress, e.g. 17000 steps and a
            // goal of 8000 give 3; it serves both as the plural quantity and as the format
            // argument, and a goal of 0 with positive steps throws ArithmeticException.
            level = String.format(context.getString(2131165295, steps / goal + 1),
                    steps / goal + 1);
        }
        return level;
    }

    private void setAllText(Canvas canvas) {
        // common text
        int halfWidth = (int) (canvas.getWidth() / 2);
        int spanY = (int) (halfWidth - leftEdge);

        // home default text
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(phoneData.timestamp));
        long lastSyncTime = getSyncTime();
        String syncTimeStr = formatSyncTime(lastSyncTime);
        Rect rect = measureText(syncTimeStr, bodyTextSize);
        int offset;
        offset = getResources().getDimensionPixelOffset(2131230966);
        // Right-aligns the sync time: its measured width plus a resource offset is taken from the
        // canvas width.
        int x = (int) (canvas.getWidth() - rect.width() - offset);
        offset = getResources().getDimensionPixelOffset(2131230967);
        int y = offset;
        drawText(canvas, syncTimeStr, x, y, primaryColor, bodyTextSize, defaultTypeface);

        String levelText = formatLevelText(phoneData.steps, dailyGoal);
        Rect reachGoal = measureText(levelText, bodyTextSize);
        x = (int) (halfWidth - reachGoal.width() / 2);
        offset = getResources().getDimensionPixelOffset(2131230965);
        // Level text is centered horizontally halfway between the ring top and its center.
        y = (int) (topEdge + spanY / 2 + bodyTextSize / 2 + offset);
        drawText(canvas, levelText, x, y, accentColor, bodyTextSize, defaultTypeface);

        String currentStepStr = String.valueOf(phoneData.steps);
        textPaint.setTextSize(largeTextSize);
        textPaint.setColor(accentColor);
        Rect stepRegion = measureText(currentStepStr, largeTextSize);
        x = (int) (halfWidth - stepRegion.width() / 2);
        // The big phone step count is centered on the ring center, with its baseline shifted down
        // by half its height.
        y = (int) (topEdge + spanY + stepRegion.height() / 2);
        drawText(canvas, currentStepStr, x, y, accentColor, largeTextSize, robotoTypeface);

        // The summary's goal field divided by 1000 is formatted as a distance with the formatter's
        // unit.
        String distanceStr = UnitFormatterFactory.getInstance().getFormatter(
                SportDataType.Distance).format(phoneData.goal / 1000f);
        String distanceUnit = UnitFormatterFactory.getInstance().getFormatter(
                SportDataType.Distance).getUnit();
        Rect distanceBound = measureText(distanceStr, unitTextSize);
        Rect distanceUnitBound = measureText(distanceUnit, bodyTextSize);
        int offsetSpan = 10;
        // Centers the number and its unit as one group, separated by a 10 pixel gap.
        x = (int) (halfWidth - (distanceBound.width() + distanceUnitBound.width() + offsetSpan) / 2);
        y = (int) (topEdge + spanY * 3 / 2 + distanceBound.height() / 2);
        drawText(canvas, distanceStr, x, y, subColor, unitTextSize, robotoTypeface);
        drawText(canvas, distanceUnit, x + distanceBound.width() + offsetSpan, y, subColor,
                bodyTextSize, defaultTypeface);

        // watch step
        String wStepStr = "" + wearData.steps;
        Rect tinyStepRegion = measureText(wStepStr, smallTextSize);
        // The watch step count starts halfway between the view edge and the ring's left edge, two
        // spans down, below its label.
        x = (int) (leftEdge / 2f);
        offset = getResources().getDimensionPixelOffset(2131230962);
        y = (int) (topEdge + spanY * 2 + offset + tinyStepRegion.height());
        Rect wStepRegion = measureText(wStepStr, smallTextSize);
        drawText(canvas, wStepStr, x, y, accentColor, smallTextSize, robotoTypeface);
        String stepUnit = getResources().getString(2131166396);
        // The unit's baseline is shifted so its top lines up with the top of the number, since the
        // two sizes differ.
        drawText(canvas, stepUnit, x + wStepRegion.width() + offsetSpan,
                y - tinyStepRegion.height() + measureText(stepUnit, bodyTextSize).height(),
                primaryColor, bodyTextSize, defaultTypeface);
        drawText(canvas, getResources().getString(2131166052),
                (int) (leftEdge / 2f),
                (int) (topEdge + spanY * 2 + getResources()
                        .getDimensionPixelOffset(2131230963)),
                primaryColor, labelTextSize, robotoTypeface);

        // watch distance
        String tStepStr = UnitFormatterFactory.getInstance().getFormatter(
                SportDataType.Distance).format(wearData.goal / 1000f);
        textPaint.setTextSize(smallTextSize);
        textPaint.setColor(accentColor);
        tinyStepRegion = measureText(tStepStr, smallTextSize);
        // Watch distance is right-aligned to the ring's right edge, reusing the vertical offset
        // from the watch-step row.
        x = (int) (canvas.getWidth() - leftEdge) - tinyStepRegion.width();
        y = (int) (topEdge + spanY * 2 + offset + tinyStepRegion.height());
        drawText(canvas, tStepStr, x, y, accentColor, smallTextSize, robotoTypeface);
        String st = UnitFormatterFactory.getInstance().getFormatter(
                SportDataType.Distance).getUnit();
        wStepRegion = measureText(st, bodyTextSize);
        drawText(canvas, st, x + tinyStepRegion.width() + offsetSpan,
                y - tinyStepRegion.height() + wStepRegion.height(),
                primaryColor, bodyTextSize, defaultTypeface);

        textPaint.setTextSize(smallTextSize);
        // The label shares the distance's x, so it starts where the number starts.
        drawText(canvas, getResources().getString(2131166050), x,
                (int) (topEdge + spanY * 2 + getResources()
                        .getDimensionPixelOffset(2131230963)),
                primaryColor, labelTextSize, defaultTypeface);
    }

    /**
     * All text shares one Paint, so typeface, size and color are set on every call rather than
     * kept between calls.
     */
    private void drawText(Canvas canvas, String text, float startX, float startY, int color,
                          float textSize, Typeface tf) {
        textPaint.setTypeface(tf);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        canvas.drawText(text, startX, startY, textPaint);
    }

    /**
     * Builds a fixed prefix followed by either a today label, two spaces and a time, or a
     * month-day plus time; a syncTime of 0 leaves the calendar at the current time.
     */
    private String formatSyncTime(long syncTime) {
        Calendar calendar = Calendar.getInstance();

        if (syncTime > 0) {
            calendar.setTimeInMillis(syncTime);
        }

        Date date = calendar.getTime();
        SimpleDateFormat format;
        String syncTimeStr;
        String firstLoad = this.getContext().getString(2131165960);
        String interval = "  ";

        // In Chinese locales the am/pm marker comes before the time; the device's 24-hour setting
        // overrides either order.
        boolean isCNLocale = Locale.getDefault().equals(Locale.CHINA) || Locale.getDefault()
                .equals(Locale.CHINESE);
        // The millis value is converted to int seconds for the today check.
        if (TimeUtils.isToday((int) TimeUnit.MILLISECONDS.toSeconds(syncTime))) {
            String pattern = isCNLocale ? "aa hh:mm" : "hh:mm aa";
            if (DateFormat.is24HourFormat(getContext())) {
                pattern = "HH:mm";
            }
            format = new SimpleDateFormat(pattern, Locale.getDefault());

            syncTimeStr = this.getContext().getString(2131166471) + interval +
                    format.format(date);
        } else {
            //different date format for different locale.
            String pattern = isCNLocale ? "MM-dd aa hh:mm" : "MM-dd hh:mm aa";
            if (DateFormat.is24HourFormat(getContext())) {
                pattern = "MM-dd HH:mm";
            }
            format = new SimpleDateFormat(pattern, Locale.getDefault());
            syncTimeStr = format.format(date);
        }
        return firstLoad + syncTimeStr;
    }

    private long getSyncTime() {
        // Mode 0 is a private preferences file; 0 is returned when no sync has been stored.
        return getContext().getSharedPreferences("health", 0).getLong
                ("sync_time", 0);
    }

    private void setSyncTime(long syncTime) {
        // apply writes asynchronously, but an immediate read through getSyncTime already sees the
        // new value.
        getContext().getSharedPreferences("health", 0).edit()
                .putLong("sync_time", syncTime).apply();
    }

}
