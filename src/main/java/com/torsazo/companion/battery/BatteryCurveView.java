/*
 * Draws a battery history chart onto a white canvas: a title with the current level and remaining
 * time, a level axis labelled 100 to 25, filled areas under the recorded levels, a differently
 * coloured wedge for the predicted time to empty or to full, and date labels under the x axis.
 * setStats copies and time-sorts the history, keeps the last 30 days and calls invalidate. Each
 * onDraw then recomputes pixel positions with computePositions before drawCurves and drawDateAxis
 * read them. The padding literals repeated in onDraw, computePositions and drawDateAxis must stay
 * equal, because positions computed in one are drawn against axes laid out by another.
 */
package com.torsazo.companion.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.Logger3;

public class BatteryCurveView extends View {
    /**
     * Drawn top to bottom, one label per quarter of the chart height, so "100" sits at the top
     * edge and no label is drawn for 0 at the bottom.
     */
    private String[] levelLabels = { "100", "75", "50", "25" };
    /**
     * Stays null until setStats; computePositions reads it without a check, which holds because
     * pointGroups is only non-empty after setStats has set it.
     */
    private WearBatteryStatsProtos.WearBatteryStats stats = null;
    /**
     * Time-ordered points from the last 30 days, replaced as a whole by setStats; every method
     * that reads it returns early when it is empty.
     */
    List<List<BatteryPoint>> pointGroups = new ArrayList<List<BatteryPoint>>();
    /**
     * Rebuilt on every computePositions call: null unless the stats report a positive remaining
     * time, then placed at the bottom edge (level 0) when discharging or at the top edge (level
     * 100) when charging.
     */
    private BatteryPoint predictedPoint = null;

    /**
     * Plot area size in pixels, set at the start of each onDraw before computePositions and
     * drawDateAxis use it.
     */
    private float chartWidth;
    private float chartHeight;

    private Paint textPaint = new Paint();
    private Paint pathPaint = new Paint();
    private int textColor;
    private int pathColor;
    private int predictedPathColor;

    public BatteryCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textColor = getResources().getColor(R.color.battery_curve_text_color);
        pathColor = getResources().getColor(R.color.battery_curve_path_color);
        predictedPathColor = getResources().getColor(R.color.battery_curve_left_path_color);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(pathColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float paddingLeft = 80f;
        final float paddingRight = 64f;
        // Leaves room above the plot for the title, whose baseline is at y 62, and for the day
        // label drawn at y 99.
        final float paddingTop = 62f + 40f;
        final float paddingBottom = 30f;
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();

        // Example: a 720 by 500 canvas gives a 576 by 368 plot starting at (80, 102); the plot's
        // bottom edge is at height minus 30, the same baseline that drawCurves and drawDateAxis
        // use.
        chartWidth = width - paddingLeft - paddingRight;
        chartHeight = height - paddingTop - paddingBottom;

        canvas.drawColor(Color.WHITE);

        // Must run after chartWidth and chartHeight are set and before drawCurves and
        // drawDateAxis, which only read the xPos and yPos values it fills in.
        computePositions();

        // Draw title.
        textPaint.setTextSize(30f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        drawTitle(canvas);

        // Draw y labels and axis lines.
        textPaint.setTextSize(1);
        // The axes are drawn with textPaint, so they take the text colour; the plus and minus 1
        // offsets keep them just outside the filled areas.
        canvas.drawLine(paddingLeft - 1, paddingTop, paddingLeft - 1, height - paddingBottom + 1,
                textPaint);
        canvas.drawLine(paddingLeft - 1, height - paddingBottom + 1, width - paddingRight,
                height - paddingBottom + 1, textPaint);
        textPaint.setTextSize(18);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // With chartHeight 368 the interval is 92, so "75" is drawn at y 102 + 92 + 8 = 202; the 8
        // pixel shift lowers each 18 pixel label so it sits around its grid height rather than
        // above it.
        float levelInterval = chartHeight / levelLabels.length;
        for (int i = 0; i < levelLabels.length; i++) {
            canvas.drawText(levelLabels[i], paddingLeft - 8f,
                    paddingTop + i * levelInterval + 8f,
                    textPaint);
        }
        drawCurves(canvas);

        // Draw x labels.
        textPaint.setTextSize(18);
        textPaint.setTextAlign(Paint.Align.CENTER);
        drawDateAxis(canvas);
    }

    /**
     * Labels the first point and the last one (the predicted point when there is one). Longer
     * spans also get the midpoint and the start of the last point's day, all at x positions that
     * computePositions produced.
     */
    private void drawDateAxis(Canvas canvas) {
        if (pointGroups == null || pointGroups.isEmpty()) {
            return;
        }
        final float paddingLeft = 80f;
        final float paddingTop = 62f + 40f;

        // The first group is never empty, because groupRecentPoints creates a group only when it
        // adds a point to it.
        final BatteryPoint firstPoint = pointGroups.get(0).get(0);
        BatteryPoint lastPoint;
        if (predictedPoint == null) {
            List<BatteryPoint> last = pointGroups.get(pointGroups.size() - 1);
            lastPoint = last.get(last.size() - 1);
        } else {
            lastPoint = predictedPoint;
        }
        String datePattern = getResources().getString(R.string.curve_date_format);
        canvas.drawText(
                formatDate(firstPoint.time, datePattern),
                firstPoint.xPos,
                canvas.getHeight() - 3,
                textPaint);
        canvas.drawText(
                formatDate(lastPoint.time, datePattern),
                lastPoint.xPos,
                canvas.getHeight() - 3,
                textPaint);

        // Spans over two hours get a middle label and tick; the midpoint time and the midpoint x
        // agree because x is linear in time.
        if (lastPoint.time - firstPoint.time > 2 * 3600 * 1000) {
            // Draw a time label halfway between the first and last points.
            canvas.drawText(
                    formatDate((firstPoint.time + lastPoint.time) / 2, datePattern),
                    (firstPoint.xPos + lastPoint.xPos) / 2f,
                    canvas.getHeight() - 3,
                    textPaint);

            // Short 5px tick under the x axis, above the label.
            textPaint.setTextSize(1);
            canvas.drawLine((firstPoint.xPos + lastPoint.xPos) / 2f, canvas.getHeight() - 30f,
                    (firstPoint.xPos + lastPoint.xPos) / 2f, canvas.getHeight() - 30f + 5,
                    textPaint);
        }

        // Subtracting the local hour and minute of the last point's time gives the start of its
        // day, give or take its seconds; a last point at 14:25, for example, yields midnight of
        // that day. The denominator equals the span computePositions used, because a predicted
        // last point's time is the first time plus that span, so xPos lands on the curve's scale.
        if (lastPoint.time - firstPoint.time > 24 * 3600 * 1000) {
            // Mark where the day of the last point begins with an MM/dd label.
            String hourPattern = "HH";
            String minutePattern = "mm";
            String hour = formatDate(lastPoint.time, hourPattern);
            String minute = formatDate(lastPoint.time, minutePattern);
            long dayTime = lastPoint.time - Integer.parseInt(hour) * 3600 * 1000 -
                    Integer.parseInt(minute) * 60 * 1000;
            String dayLabel = formatDate(dayTime, "MM/dd");

            float xPos = paddingLeft + (dayTime - firstPoint.time) * chartWidth /
                    (lastPoint.time - firstPoint.time);

            textPaint.setTextSize(18);
            // Drawn at y 99, just above the plot's top edge at 102, with a vertical line through
            // the plot at the same x below it.
            canvas.drawText(
                    dayLabel,
                    xPos,
                    99f,
                    textPaint);

            textPaint.setTextSize(1);
            canvas.drawLine(xPos, paddingTop, xPos,
                    canvas.getHeight() - 30f, textPaint);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(long time, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = new Date(time);
        return sdf.format(date);
    }

    /**
     * Draws nothing when stats is null or its current level is 0 or below. Otherwise it appends
     * the charging time left when charging, or the usage time left when not, each only if
     * positive. The title is centred because onDraw set that alignment just before.
     */
    private void drawTitle(Canvas canvas) {
        String title = null;
        if (stats != null) {
            Logger3.debug("BatteryCurveView", "drawTitle: currentLevel = " + stats.curLevel
                    + ", isCharging = " + stats.isCharging + ", chargeTimeRemain = " + stats.chargeTimeRemain);
            int currentLevel = stats.curLevel;
            if (currentLevel > 0) {
                title = String.format(getResources().getString(R.string.curve_level), currentLevel);
                if (stats.isCharging && stats.chargeTimeRemain > 0) {
                    title += String.format(getResources().getString(R.string.curve_future_charge),
                            formatDuration(stats.chargeTimeRemain));
                } else if (!stats.isCharging && stats.batteryTimeRemain > 0) {
                    title += String.format(getResources().getString(R.string.curve_future_use),
                            formatDuration(stats.batteryTimeRemain));
                }
            }
        }
        if (!TextUtils.isEmpty(title)) {
            canvas.drawText(title, canvas.getWidth() / 2, 62f,
                    textPaint);
        }
    }

    /**
     * Truncates to whole minutes: 5,430,000 ms is 90 minutes, giving "1" + hour word + "30" +
     * minute word. Below one hour the hour part is omitted, and anything under a minute gives "0"
     * with the minute word.
     */
    private String formatDuration(long millis) {
        String chineseHour = getResources().getString(R.string.curve_hour);
        String chineseMinute = getResources().getString(R.string.minute);
        long minutes = millis / (60 * 1000);
        long leftMinutes = minutes % 60;
        long hours = minutes / 60;
        if (hours == 0) {
            return leftMinutes + chineseMinute;
        } else {
            return hours + chineseHour + leftMinutes + chineseMinute;
        }
    }

    /**
     * Each group becomes a closed shape that rises from the bottom edge at its first x, passes
     * through every point and drops back down at its last x, so the area under the level line is
     * filled.
     */
    private void drawCurves(Canvas canvas) {
        if (pointGroups == null || pointGroups.isEmpty()) {
            return;
        }
        final int height = canvas.getHeight();
        for (List<BatteryPoint> points : pointGroups) {
            Path lines = new Path();
            for (int i = 0; i < points.size(); i++) {
                BatteryPoint point = points.get(i);
                if (i == 0) {
                    lines.moveTo(point.xPos, height - 30f);
                }
                lines.lineTo(point.xPos, point.yPos);
                if (i == points.size() - 1) {
                    lines.lineTo(point.xPos, height - 30f);
                    lines.close();
                    pathPaint.setColor(pathColor);
                    canvas.drawPath(lines, pathPaint);
                }
            }
        }
        // The predicted wedge starts at the last recorded point and runs to predictedPoint in a
        // separate colour; when discharging it slopes to the bottom edge because the predicted
        // level is 0.
        List<BatteryPoint> lastGroup = pointGroups.get(pointGroups.size() - 1);
        BatteryPoint lastPoint = lastGroup.get(lastGroup.size() - 1);
        if (predictedPoint != null) {
            Path lines = new Path();
            lines.moveTo(lastPoint.xPos, height - 30f);
            lines.lineTo(lastPoint.xPos, lastPoint.yPos);
            lines.lineTo(predictedPoint.xPos, predictedPoint.yPos);
            lines.lineTo(predictedPoint.xPos, height - 30f);
            lines.close();
            pathPaint.setColor(predictedPathColor);
            canvas.drawPath(lines, pathPaint);
        }
    }

    /**
     * Needs non-null stats. Copies each history entry's level and time into a BatteryPoint, sorts
     * by time, keeps the recent window and invalidates so the next onDraw recomputes positions; an
     * empty history leaves no groups, and then only the axes and title are drawn.
     */
    public void setStats(WearBatteryStatsProtos.WearBatteryStats stats) {
        this.stats = stats;
        WearBatteryStatsProtos.BatteryHistory[] wearBatteryHistory = this.stats.batteryHistory;
        BatteryPoint[] batteryPoints = new BatteryPoint[wearBatteryHistory.length];
        for (int i = 0; i < wearBatteryHistory.length; i++) {
            batteryPoints[i] = new BatteryPoint();
            batteryPoints[i].level = wearBatteryHistory[i].level;
            batteryPoints[i].time = wearBatteryHistory[i].time;
        }
        Arrays.sort(batteryPoints, new Comparator<BatteryPoint>() {
            @Override
            public int compare(BatteryPoint lhs, BatteryPoint rhs) {
                return compareTime(lhs, rhs);
            }

            public int compareTime(BatteryPoint lhs, BatteryPoint rhs) {
                // Returns the sign of the long difference instead of casting it to int, since a
                // cast could flip the sign for gaps above about 24.8 days in milliseconds.
                long temp = lhs.time - rhs.time;
                return temp > 0 ? 1 : (temp < 0 ? -1 : 0);
            }
        });
        pointGroups.clear();
        pointGroups = groupRecentPoints(batteryPoints);
        invalidate();
    }

    /**
     * Measures age against the newest point rather than the clock, so an old history is still
     * shown; points more than 30 days older than the newest are dropped. Every kept point goes
     * into one list, so the result holds one group, or none when the array is empty.
     */
    private List<List<BatteryPoint>> groupRecentPoints(BatteryPoint[] sortedPoints) {
        long latestTimestamp = System.currentTimeMillis();
        if (sortedPoints != null && sortedPoints.length > 0) {
            latestTimestamp = sortedPoints[sortedPoints.length - 1].time;
        }

        List<List<BatteryPoint>> pointGroups = new ArrayList<List<BatteryPoint>>();
        List<BatteryPoint> pointsToShow = null;
        for (BatteryPoint point : sortedPoints) {
            // Keep only points within 30 days of the latest one.
            if (latestTimestamp - point.time <= TimeUnit.DAYS.toMillis(30)) {
                if (pointsToShow == null) {
                    pointsToShow = new ArrayList<BatteryPoint>();
                    pointGroups.add(pointsToShow);
                }
                pointsToShow.add(point);
            }
        }
        return pointGroups;
    }

    /**
     * Maps time linearly onto x and level onto y, over the span from the first point to the last,
     * stretched by the remaining time when a prediction applies. For example, a first point at 0
     * h, a last point at 10 h and 10 h of battery left give a 20 h span, so the last point lands
     * at paddingLeft + chartWidth / 2 and the predicted point at the right edge.
     */
    private void computePositions() {
        if (pointGroups == null || pointGroups.isEmpty()) {
            return;
        }
        predictedPoint = null;

        final float paddingLeft = 80f;
        final float paddingTop = 62f + 40f;

        BatteryPoint firstPoint = pointGroups.get(0).get(0);
        List<BatteryPoint> last = pointGroups.get(pointGroups.size() - 1);
        BatteryPoint lastPoint = last.get(last.size() - 1);

        long span = lastPoint.time - firstPoint.time;
        if (!stats.isCharging && stats.batteryTimeRemain > 0) {
            // The prediction of future battery life when using the device.
            span += stats.batteryTimeRemain;
            predictedPoint = new BatteryPoint();
            predictedPoint.level = 0;
            predictedPoint.time = lastPoint.time + stats.batteryTimeRemain;
            predictedPoint.xPos = paddingLeft +
                    chartWidth * (predictedPoint.time - firstPoint.time) / span;
            predictedPoint.yPos = paddingTop + chartHeight;
        } else if (stats.isCharging && stats.chargeTimeRemain > 0) {
            // The prediction of the time left until fully charged.
            span += stats.chargeTimeRemain;
            predictedPoint = new BatteryPoint();
            predictedPoint.level = 100;
            predictedPoint.time = lastPoint.time + stats.chargeTimeRemain;
            predictedPoint.xPos = paddingLeft +
                    chartWidth * (predictedPoint.time - firstPoint.time) / span;
            predictedPoint.yPos = paddingTop;
        }

        // A zero span means a single instant with no prediction; only the first point is placed,
        // one pixel inside the axis, since dividing by a zero span would not give a usable x.
        if (span == 0) {
            // Only one point in time: place it at the left edge.
            firstPoint.xPos = paddingLeft + 1;
            firstPoint.yPos = paddingTop + chartHeight * (100 - firstPoint.level) / 100f;
            return;
        }

        for (List<BatteryPoint> pointsToShow : pointGroups) {
            for (BatteryPoint point : pointsToShow) {
                point.xPos = paddingLeft + chartWidth * (point.time - firstPoint.time) / span;
                // Level 75 with chartHeight 368 gives 102 + 368 * 25 / 100 = 194; level 100 maps
                // to the top edge and 0 to the bottom edge.
                point.yPos = paddingTop + chartHeight * (100 - point.level) / 100f;
            }
        }
    }

    /**
     * level is a percentage as recorded, time is in milliseconds as used by Date, and xPos and
     * yPos are canvas pixels written by computePositions.
     */
    class BatteryPoint {
        public int level;
        public long time;
        public float xPos;
        public float yPos;

        public BatteryPoint() {
        }
    }
}
