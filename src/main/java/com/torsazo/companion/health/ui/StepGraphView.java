/*
 * Draws a step-count chart: in hourly mode 24 coloured bars, otherwise a smoothed filled curve
 * over seven columns that scrolls back through older records, with a highlighted selected column,
 * its step value, date labels and, in daily mode, a goal marker. setData stores or pads the
 * records and calls layoutBars, which turns each record's steps into a y coordinate; onMeasure
 * repeats that layout whenever the graph height changes. onDraw paints in a fixed order, because
 * drawSelectedPoint clips to the path that drawCurve builds in the same frame. Touches in
 * non-hourly modes go to a GestureDetector built on GestureListener, and the static accessors
 * expose the scroll and selection state to it and to the message handler.
 */
package com.torsazo.companion.health.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torsazo.companion.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mms.AccountManager;
import mms.GestureListener;
import mms.MessageHandler;
import mms.OnRangeSelectListener;
import mms.StepRecord;

public class StepGraphView extends View {
    public static final int DAY = 2;
    private static final int HOUR = 1;
    public static final int MONTH = 4;
    public static final int WEEK = 3;
    private Handler handler = new MessageHandler(this, null);
    private int highlightColor;

    private Path linePath;
    private List<StepRecord> records;
    private OnRangeSelectListener selectListener;
    public float offset = 0;
    public int spacing = 20;
    private int labelColor;
    private int labelY = 20;
    private int valueOffset = 20;
    /**
     * Derived in setData as max(list size - 8, -1), so any list of up to 7 entries gives -1 and
     * scrollBy can never find a valid index; for 20 records it is 12.
     */
    private int maxIndex = -1;      // start index when scrolled fully to the latest data
    /**
     * Record index placed at column slot 0, which sits half off the left edge; the record at
     * startIndex + 1 is the leftmost full column when the scroll remainder is 0.
     */
    private int startIndex = maxIndex;
    private int selectedIndex = 0;  //select date
    private int columnWidth = 100;  //range width
    private int hourWidth = 100;
    private int viewWidth = 1000;
    private int graphHeight = 500;
    private int viewHeight = 500;
    private int type = DAY;
    /**
     * Pixels scrolled back from the latest data; its remainder modulo columnWidth shifts every
     * column, grid line and label so they slide smoothly between whole-column steps.
     */
    private int scrollOffset = 0;
    private int accentColor;
    private int gradientEndColor;
    private int selectedTextSize;
    private int labelTextSize;
    private int smallTextSize;
    /**
     * Y coordinate of the step goal, defaulting to 80% of the graph height until layoutBars can
     * scale it against real records.
     */
    private float averageY = 0;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap thumb;
    private GestureDetector gestureDetector;

    // Accessors used by the gesture listener and the message handler.
    public static int setSelectedIndex(StepGraphView view, int index) {
        view.selectedIndex = index;
        return index;
    }

    public static Handler getMessageHandler(StepGraphView view) {
        return view.handler;
    }

    public static void scroll(StepGraphView view, float dx) {
        view.scrollBy(dx);
    }

    public static int getScrollOffset(StepGraphView view) {
        return view.scrollOffset;
    }

    public static int getColumnWidth(StepGraphView view) {
        return view.columnWidth;
    }

    public static int getStartIndex(StepGraphView view) {
        return view.startIndex;
    }

    public static int getSelectedIndex(StepGraphView view) {
        return view.selectedIndex;
    }

    public static List getRecords(StepGraphView view) {
        return view.records;
    }

    public static OnRangeSelectListener getSelectListener(StepGraphView view) {
        return view.selectListener;
    }

    public static int getGraphType(StepGraphView view) {
        return view.type;
    }

    public StepGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(R.color.colorPrimary));
        linePaint.setAntiAlias(true);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(getResources().getColor(R.color.curveGrid));
        textPaint.setAntiAlias(true);
        Typeface typeface = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        thumb = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow_right)).getBitmap();
        labelColor = getResources().getColor(R.color.textColorSecondary);
        highlightColor = getResources().getColor(R.color.highlight_gray_line);
        accentColor = getResources().getColor(R.color.colorAccent);
        gradientEndColor = getResources().getColor(R.color.colorAccentGradientEnd);
        selectedTextSize = getResources().getDimensionPixelSize(R.dimen.value_text_size);
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.label_text_size);
        smallTextSize = getResources().getDimensionPixelSize(R.dimen.small_text_size);
        labelY = getResources().getDimensionPixelSize(R.dimen.label_pos);
        valueOffset = getResources().getDimensionPixelSize(R.dimen.value_pos);
        // The listener receives this view so it can reach the static accessors and scroll.
        gestureDetector = new GestureDetector(getContext(),new GestureListener(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        viewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Reserves three small-text heights below the graph for the hour labels and the grey band
        // drawn in onDraw.
        graphHeight = viewHeight - smallTextSize * 3;
        averageY = graphHeight * 0.8F;
        // The gradient spans the graph height, so the goal line drawn by drawAverageLine fades
        // from accent to gradient-end colour as it runs toward the baseline.
        LinearGradient gradient = new LinearGradient(0, 0, 0, graphHeight, accentColor, gradientEndColor, Shader.TileMode.MIRROR);
        strokePaint.setShader(gradient);
        // Re-lays out existing records because their y values depend on the new graphHeight.
        layoutBars();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnSelectListener(OnRangeSelectListener listener) {
        selectListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect(0, 0, viewWidth, graphHeight);
        fillPaint.setColor(getResources().getColor(R.color.step_background));
        canvas.drawRect(rect, fillPaint);
        rect = new Rect(0, graphHeight, viewWidth, viewHeight);
        fillPaint.setColor(getResources().getColor(R.color.text_box_gray_line));
        canvas.drawRect(rect, fillPaint);
        if (type != HOUR) {
            // Seven columns always fill the width; for example a 700 px canvas gives 100 px
            // columns, which scrollBy then also uses to convert pixels into record steps.
            columnWidth = canvas.getWidth() / 7;
            drawSelectionBackground(canvas);
            if (maxIndex >= -1 && records != null) {
                // drawCurve must run before drawSelectedPoint, since that method clips to the
                // linePath built here.
                drawCurve(canvas);
                drawGridLines(canvas);
                if (type == DAY) {
                    drawAverageLine(canvas);
                }
                drawSelectedPoint(canvas);
                drawDateLabels(canvas);
            }
        } else {
            hourWidth = canvas.getWidth() / 24;
            drawHourAxis(canvas);
            drawBars(canvas);
        }
    }

    private void drawGridLines(Canvas canvas) {
        canvas.drawLine(0, 0, viewWidth, 0, gridPaint);
        for (int i = 0; i <= 7; i++) {
            // The remainder offsets all eight lines together, so the grid moves with partial
            // scrolls and one line is always at or near each column edge.
            int x = scrollOffset % columnWidth + i * columnWidth;
            canvas.drawLine(x, 0, x, graphHeight, gridPaint);
        }
    }

    private void drawHourAxis(Canvas canvas) {
        canvas.drawLine(0, 0, viewWidth, 0, gridPaint);
        for (int i = 0; i < 24; i++) {
            // Lines sit at the centre of each hour slot, where drawBars centres its bars.
            int x = hourWidth * i + hourWidth / 2;
            canvas.drawLine(x, 0, x, graphHeight, gridPaint);
            String text;
            if (i == 6 || i == 12 || i == 18) {
                textPaint.setColor(getResources().getColor(R.color.highlight_gray_line));
                textPaint.setTextSize(smallTextSize);
                text = i + ":00";
                canvas.drawText(text, x - measureTextWidth(textPaint, text) / 2, viewHeight - smallTextSize, textPaint);
            }
        }
    }

    private int computeMaxValue(List<StepRecord> list) {
        int max = AccountManager.getInstance(getContext()).getStepGoal();
        if (type == HOUR) {
            // Scales the daily goal to an hourly one, so a 10000 goal gives a floor of 416 steps
            // per bar.
            max = max / ((int) TimeUnit.DAYS.toHours(1));
        }
        for (StepRecord record : list) {
            if (record.steps > max) {
                max = record.steps;
            }
        }
        return max;
    }

    private void layoutBars() {
        if ((records != null) && (records.size() != 0)) {
            int maxValue = computeMaxValue(records);
            for (StepRecord record : records) {
                if (maxValue == 0) {
                    record.y = graphHeight;
                } else {
                    // The tallest value reaches 70% of the height, leaving room above it for the
                    // value text; with graphHeight 500, max 10000 and 5000 steps, y = 500 - 350 *
                    // 0.5 = 325.
                    record.y = (int) (graphHeight - graphHeight * 0.7F * record.steps / maxValue);
                }
            }

            int target = AccountManager.getInstance(getContext()).getStepGoal();
            // Uses the same 70% scale, and because maxValue is never below the goal for non-hourly
            // data, the goal line sits at or below the tallest point.
            averageY = (int) (graphHeight - target * (graphHeight * 0.7F) / maxValue);
        }
    }

    private void drawBars(Canvas canvas) {
        // Expects at least 24 records, one per hour, laid out by layoutBars.
        for (int i = 0; i < 24; i++) {
            int left = i * hourWidth;
            int mid = left + hourWidth / 2;
            // Fraction of the height the bar reaches: 0 only for zero steps, at most 0.7; y = 325
            // with graphHeight 500 gives 0.35, which picks histogram_2.
            float ratio = 1 - (float) records.get(i).y / graphHeight;
            // Raises every bar by 10 px so that empty hours still show a short stub.
            int top = records.get(i).y - 10;
            int color;
            if (ratio == 0) {
                color = getResources().getColor(R.color.histogram_empty);
            } else if (ratio < 0.4f) {
                color = getResources().getColor(R.color.histogram_2);
            } else if (ratio < 0.6f) {
                color = getResources().getColor(R.color.colorPrimary);
            } else {
                color = getResources().getColor(R.color.histogram_4);
            }
            fillPaint.setColor(color);
            Rect rect = new Rect(mid - hourWidth / 4, top, mid + hourWidth / 4, graphHeight);
            canvas.drawRect(rect, fillPaint);
        }
    }

    public void setData(List<StepRecord> list, int type) {
        handler.removeMessages(0);
        // Pads short non-hourly lists to exactly seven entries by prepending empty records dated
        // one unit apart before the first real one, so the real data ends at the rightmost column.
        if ((list.size() > 0 && list.size() < 7) && type != HOUR) {
            records = new ArrayList<>();
            int left = 7 - list.size();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(list.get(0).time));
            int calType = Calendar.DAY_OF_YEAR;
            if (type == WEEK) {
                calType = Calendar.WEEK_OF_YEAR;
            } else if (type == MONTH) {
                calType = Calendar.MONTH;
            }
            // Steps back one unit more than needed because the loop adds one before each padded
            // record; with 4 records, left = 3 and the padded times become first-3, first-2 and
            // first-1 units.
            cal.add(calType, -left - 1);
            for (int i = 0; i < 7; i++) {
                if (i < left) {
                    cal.add(calType, 1);
                    StepRecord item = new StepRecord(TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis()));
                    records.add(item);
                } else {
                    records.add(list.get(i - left));
                }
            }
        } else {
            records = list;
        }
        this.type = type;
        layoutBars();
        if (type != HOUR) {
            // Uses the caller's list size, not the padded size, so padded data is never
            // scrollable.
            maxIndex = Math.max(list.size() - 8, -1);
            startIndex = maxIndex;
            // Selects the newest record, the rightmost column.
            selectedIndex = records.size() - 1;
            scrollOffset = 0;
        }
        invalidate();
    }

    public String formatLabel(long timeStamp) {
        long time = TimeUnit.SECONDS.toMillis(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        if (type == MONTH) {
            calendar.setTimeInMillis(time);
            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            return sdf.format(calendar.getTime());
        }
        if (type == WEEK) {
            if (time >= today) {
                return getContext().getString(R.string.reminder_today);
            }
            // Shows a date six days before the record time, unless the record falls in today.
            time -= TimeUnit.DAYS.toMillis(6);
        }
        if (type == DAY) {
            if (time >= today) {
                return getContext().getString(R.string.today);
            }
            // Anything from midnight yesterday up to the start of today counts as yesterday.
            if (today - time <= TimeUnit.DAYS.toMillis(1)) {
                return getContext().getString(R.string.yesterday);
            }
        }
        calendar.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM dd");
        return sdf.format(calendar.getTime());
    }

    private void drawDateLabels(Canvas c) {
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(labelColor);
        // Runs one slot beyond each side of the seven columns so labels sliding in during a
        // partial scroll are still drawn; out-of-range indices are skipped.
        for (int i = -1; i <= Math.min(records.size(), 7); i++) {
            int offset = scrollOffset % columnWidth;
            int index = startIndex + i;
            if ((index >= 0) && (index < records.size())) {
                // Column centre for slot i; with startIndex -1 and no scroll, record 0 lands at
                // slot 1, centred at half a column, and record 6 at 6.5 columns.
                int midX = columnWidth * i - columnWidth / 2 + offset;
                String text = formatLabel(records.get(index).time);
                c.drawText(text, midX - measureTextWidth(textPaint, text) / 2, labelY, textPaint);
            }
        }
    }

    private int measureTextWidth(Paint p, String str) {
        Rect r = new Rect();
        p.getTextBounds(str, 0, str.length(), r);
        return r.width();
    }

    private void drawCurve(Canvas c) {
        Path path = new Path();
        linePath = path;
        // Starts and later ends on the baseline, so the filled path encloses the area under the
        // curve.
        path.moveTo(0, graphHeight);

        for (int i = 0; i <= Math.min(records.size(), 8); i++) {
            int offset = scrollOffset % columnWidth;
            int index = startIndex + i;
            int lastY = graphHeight;
            // Neighbouring indices outside the data fall back to the baseline, so the curve rises
            // from and drops to zero at the data edges.
            if ((index - 1 >= 0) && (index - 1 < records.size())) {
                lastY = records.get(index - 1).y;
            }
            int y = graphHeight;
            if ((index >= 0) && (index < records.size())) {
                y = records.get(index).y;
            }
            int midX = columnWidth * i - columnWidth / 2 + offset;
            int lastMidX = midX - columnWidth / 2;
            // Both control points sit on the column boundary, giving an S-shaped step from the
            // previous value to this column's level at its centre.
            path.cubicTo(lastMidX, lastY, lastMidX, y, midX, y);
            // The curve closes early only at the newest record of a scrollable list; otherwise it
            // stops at the last slot of the loop.
            if ((index != records.size() - 1) || (records.size() <= 7)) {
                if (i != Math.min(records.size(), 8)) {
                    continue;
                }
            }

            path.cubicTo(midX, y, midX, graphHeight, midX, graphHeight);
            break;
        }
        // Runs back along the baseline past the left edge so the fill covers the partial first
        // column.
        path.lineTo(-columnWidth, graphHeight);
        c.drawPath(path, linePaint);
    }

    private void drawSelectionBackground(Canvas canvas) {
        Path path = new Path();
        int offset = scrollOffset % columnWidth;
        // Converts the selected record index into a column slot using the same layout as the
        // labels; a selection scrolled off the left edge gives a negative slot and draws nothing.
        int index = selectedIndex - startIndex;
        fillPaint.setColor(highlightColor);
        if (index >= 0) {
            int midX = columnWidth * index - columnWidth / 2 + offset;
            path.addRect(midX - columnWidth / 2, 0, midX + columnWidth / 2, graphHeight, Path.Direction.CCW);
            canvas.drawPath(path, fillPaint);
        }
    }

    private void drawSelectedPoint(Canvas c) {
        if (records.size() != 0) {
            Path path = new Path();
            int offset = scrollOffset % columnWidth;
            int index = selectedIndex - startIndex;
            if (index >= 0) {
                c.save();
                int midX = columnWidth * index - columnWidth / 2 + offset;
                path.addRect(new RectF(midX - columnWidth / 2, 0, midX + columnWidth / 2, graphHeight), Path.Direction.CW);
                // Intersecting the curve path with the selected column recolours only the area
                // under the curve inside that column.
                c.clipPath(linePath);
                c.clipPath(path, Region.Op.INTERSECT);
                c.drawColor(getResources().getColor(R.color.colorPrimary));
                c.restore();
                if ((selectedIndex >= 0) && (selectedIndex < records.size())) {
                    // Centres the thumb bitmap on the selected point's column centre and y value.
                    int thumbX = columnWidth * index - columnWidth / 2 + offset - thumb.getWidth() / 2;
                    int thumbY = records.get(selectedIndex).y - thumb.getHeight() / 2;
                    c.drawBitmap(thumb, thumbX, thumbY, bitmapPaint);
                    String num = "" + records.get(selectedIndex).steps;
                    textPaint.setColor(labelColor);
                    textPaint.setTextSize(selectedTextSize);
                    // Puts the step count centred above the point, raised by the value_pos
                    // dimension.
                    c.drawText(num, columnWidth * index - columnWidth / 2 + offset - measureTextWidth(textPaint, num) / 2, records.get(selectedIndex).y - valueOffset, textPaint);
                }
            }
        }
    }

    private void drawAverageLine(Canvas canvas) {
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_line_width));
        // Drawn at the first column's centre, from the goal height down to the baseline.
        canvas.drawLine(columnWidth / 2, averageY, columnWidth / 2, graphHeight, strokePaint);
        // draw the goal point and its value
        int avg = AccountManager.getInstance(getContext()).getStepGoal();
        String text = String.valueOf(avg);
        textPaint.setTextSize(smallTextSize);
        textPaint.setColor(accentColor);
        float avgR = getResources().getDimension(R.dimen.average_point_radius);
        canvas.drawText(text, columnWidth / 2 + avgR * 2, averageY + smallTextSize / 4, textPaint);
        // Switches the stroke paint to filled so the goal point is a solid dot.
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(columnWidth / 2, averageY, avgR, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hourly bars do not scroll or select, so gestures are ignored there, yet the event is
        // still consumed.
        if (type != HOUR) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public int getType() {
        return type;
    }

    public String getTypeString() {
        String typeString;
        switch (type) {
            case DAY:
                typeString = "day";
                break;
            case WEEK:
                typeString = "week";
                break;
            case MONTH:
                typeString = "month";
                break;
            default:
                typeString = "hour";
                break;
        }
        return typeString;
    }

    private void scrollBy(float dx) {
        int last = scrollOffset;
        // Subtracting dx means a negative dx moves toward older records; with maxIndex 12,
        // columnWidth 100 and scrollOffset 250 the index becomes 10.
        scrollOffset = (int) (scrollOffset - dx);
        int index = maxIndex - scrollOffset / columnWidth;
        // Rejects the whole move if it would pass the oldest or newest scroll position, keeping
        // the previous offset.
        if ((index < 0) || (index > maxIndex)) {
            scrollOffset = last;
            return;
        }
        // Small negative offsets still divide to index maxIndex, so they pass the check and are
        // clamped here to the newest position.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        startIndex = index;
        invalidate();
    }
}
