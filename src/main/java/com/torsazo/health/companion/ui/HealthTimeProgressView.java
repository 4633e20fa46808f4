/*
 * Draws a column chart of one period's health records: one rounded bar per column, a dashed
 * horizontal grid with scale labels, x-axis labels, a no-data overlay and an optional dashed
 * target line with an icon. The view attribute progress_name picks the colours, target icon and
 * default scale labels. Callers pass records through setStepData, setMinuteData or setCountData.
 * Each first runs setData, which fills values, columnCount and labels, and then rounds maxValue up
 * to a scale top and rewrites the scale labels. Every later onDraw uses that stored state, so a
 * data call must come before drawing is meaningful.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.torsazo.health.companion.provider.Recorder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import companion.misc.R;
import companion.misc.NoDataRenderer;
import companion.misc.TypefaceCache;

public class HealthTimeProgressView extends View {
  private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private float lineSpace;
  private float textTopSpace;

  private int startColor;
  private int endColor;
  private int textColor;
  private int normalTextColor;
  private int backgroundColor;

  /**
   * Top of the bar scale. setData sets it to the largest record value, and the set*Data methods
   * then replace it with a rounded scale maximum that bar heights and the target line are divided
   * by.
   */
  private float maxValue;
  float textSmallSize;
  float textBigSize;
  float progressBigSize;
  private float lineBigWidth;
  private float lineSmallWidth;

  /**
   * Non-zero record values keyed by Recorder.Item.time. drawChart reads these keys as column
   * indexes, and a column with no entry gets an empty background dot.
   */
  private SparseIntArray values;
  private int targetValue;
  private int columnCount;

  /**
   * Column index to x-axis text. It points at hourLabels, dayLabels or weekLabels, depending on
   * the mode given to setData.
   */
  private SparseArray<String> labels;
  private SparseArray<String> hourLabels;
  private SparseArray<String> dayLabels;
  private SparseArray<String> weekLabels;

  /**
   * Scale text drawn beside the grid lines: entry i-1 is drawn at grid line i, counted upward from
   * the axis. This is the same map object as targetLabels, stepLabels or countLabels, so
   * setStepData and setMinuteData overwrite that shared map in place.
   */
  private SparseArray<String> scaleLabels;
  private SparseArray<String> targetLabels;
  private SparseArray<String> stepLabels;
  private SparseArray<String> countLabels;

  private Bitmap targetIcon;
  private GregorianCalendar calendar;
  private Context context;

  private float iconLeftPadding;
  private String unitText;
  private String defaultValue = "2500";
  /**
   * Chart mode taken from the type argument of setData: 1 gives 48 columns with hourLabels, 2
   * gives 7 weekday columns, and 3 gives one column per day of the month. Mode 2 also uses the
   * fixed progressBigSize bar width.
   */
  private int mode = 1;

  int progressType = 0;

  public HealthTimeProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    unitText = "15" + context.getString(R.string.time_minute);
    defaultValue = "2500";

    hourLabels = new SparseArray<>();
    hourLabels.put(0, "00:00");
    hourLabels.put(12, "06:00");
    hourLabels.put(24, "12:00");
    hourLabels.put(36, "18:00");


    targetLabels = new SparseArray<>();
    targetLabels.put(0, "30");
    targetLabels.put(1, "35");
    targetLabels.put(2, "40");
    targetLabels.put(3, "45");
    targetLabels.put(4, "50");

    stepLabels = new SparseArray<>();
    stepLabels.put(0, "1000");
    stepLabels.put(1, "2000");
    stepLabels.put(2, "3000");
    stepLabels.put(3, "4000");
    stepLabels.put(4, "5000");

    countLabels = new SparseArray<>();
    countLabels.put(0, "3");
    countLabels.put(1, "6");
    countLabels.put(2, "9");
    countLabels.put(3, "12");

    // Short weekday names in the default locale. Entry 0 is built from DAY_OF_WEEK 2
    // (Calendar.MONDAY), and the rest follow in order.
    weekLabels = new SparseArray<>();
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat chinese_date = new SimpleDateFormat("E", Locale.getDefault());
    for (int i = 0; i < 7; i++) {
      calendar.set(Calendar.DAY_OF_WEEK, i + 2);
      String dateWeek = chinese_date.format(calendar.getTime());
      weekLabels.put(i, dateWeek);
    }
    this.context = context;

    NoDataRenderer.initResources(context.getApplicationContext());
    lineSpace = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_space);
    textTopSpace = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_top_space);
    textSmallSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_small);
    textBigSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_big);

    lineBigWidth = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_big);
    lineSmallWidth = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_small);

    progressBigSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_progress_big_size);
    // progress_name selects the style: 0 for time, 1 for steps and 2 for counts. With no attribute
    // set, the default is 0.
    if (attrs != null) {
      TypedArray a = getContext().getTheme().obtainStyledAttributes(
          attrs,
          R.styleable.ProgressView, 0, 0);
      try {
        progressType = a.getInt(R.styleable.ProgressView_progress_name, 0);
      } finally {
        a.recycle();
      }
    }

    // If progressType is anything other than 0, 1 or 2, the colours and targetIcon stay unset and
    // scaleLabels stays null.
    if (progressType == 0) {
      startColor = context.getResources().getColor(R.color.health_time_progress_start);
      endColor = context.getResources().getColor(R.color.health_time_progress_end);
      backgroundColor = context.getResources().getColor(R.color.health_time_progress_bg);
      targetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.health_time_target_label);
      scaleLabels = targetLabels;
    } else if (1 == progressType) {
      startColor = context.getResources().getColor(R.color.health_step_progress_start);
      endColor = context.getResources().getColor(R.color.health_step_progress_end);
      backgroundColor = context.getResources().getColor(R.color.health_step_progress_bg);
      targetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.health_step_target_label);
      scaleLabels = stepLabels;
    } else if (2 == progressType) {
      startColor = context.getResources().getColor(R.color.health_count_progress_start);
      endColor = context.getResources().getColor(R.color.health_count_progress_end);
      backgroundColor = context.getResources().getColor(R.color.health_count_progress_bg);
      targetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.health_dd_target_label);
      scaleLabels = countLabels;
    }
    iconLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.health_detail_progress_target_icon_left_padding);
    textColor = context.getResources().getColor(R.color.health_progress_text);
    normalTextColor = context.getResources().getColor(R.color.health_count_progress_text_normal);
    int dash = context.getResources().getDimensionPixelSize(R.dimen.health_list_dash_width);
    // The dash interval comes from the health_list_dash_width dimension, used for both the on and
    // off lengths. The grid lines and the target line share this paint, and only its colour
    // changes between them.
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(lineSmallWidth);
    gridPaint.setAntiAlias(true);
    gridPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
    gridPaint.setColor(normalTextColor);

    fillPaint.setColor(backgroundColor);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);

    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(8);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
    progressPaint.setAntiAlias(true);

    axisPaint.setColor(textColor);
    axisPaint.setStyle(Paint.Style.STROKE);
    axisPaint.setStrokeWidth(lineBigWidth);
    axisPaint.setStrokeCap(Paint.Cap.ROUND);
    axisPaint.setAntiAlias(true);

    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setStyle(Paint.Style.STROKE);
    textPaint.setTextSize(24);
    textPaint.setAntiAlias(true);
    textPaint.setColor(textColor);

    textPaint.setTypeface(TypefaceCache.get(context.getAssets(), "fonts/DIN-Regular.otf"));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawChart(canvas);
  }

  private void drawChart(Canvas canvas) {
    // Drawable width split evenly across columns, with lineSpace kept clear on each side. For
    // example, a width of 1000 with lineSpace 20 and 7 columns gives 960 / 7 ≈ 137 per column.
    float columnWidth = (canvas.getWidth() - 2 * lineSpace) / columnCount;
    Rect bounds1 = new Rect();

    textPaint.setColor(textColor);
    textPaint.setTextSize(textBigSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Measures the first two characters of "0:0" at the large size, which gives a text height for
    // the band below the axis.
    textPaint.getTextBounds("0:0", 0, 2, bounds1);

    axisPaint.setColor(textColor);
    // The axis sits above a band that holds one text height plus textTopSpace above and below it.
    float axisY = canvas.getHeight() - bounds1.height() - 2 * textTopSpace;
    //draw the x axis line
    canvas.drawLine(
        lineSpace,
        axisY,
        canvas.getWidth() - lineSpace,
        axisY,
        axisPaint
    );

    float gridSpace = 0;
    gridPaint.setColor(normalTextColor);
    //draw background grid lines
    if (scaleLabels != null) {

      // Grid lines split the space above the axis evenly, and the last one lands at y = 0. For
      // example, with 5 labels and axisY = 200, gridSpace is 40 and the lines fall at 160, 120,
      // 80, 40 and 0.
      gridSpace = axisY / scaleLabels.size();

      for (int i = 1; i <= scaleLabels.size(); i++) {
        Path path = new Path();

        path.moveTo(lineSpace, axisY - gridSpace * (i));
        path.lineTo(canvas.getWidth() - lineSpace, axisY - gridSpace * (i));

        canvas.drawPath(path, gridPaint);

      }
    }

    // Baseline that centres the x-axis text in the band below the axis. ascent() is negative, so
    // subtracting half of it moves the baseline down.
    float xAxisLabelY = canvas.getHeight() - textTopSpace - bounds1.height() / 2 - (textPaint.ascent() / 2);
    float progressStartHeight = axisY;
    float progressMaxHeight = axisY;
    float progressCircleHeight;

    //draw the x axis labels
    if (labels != null) {
      int size = labels.size();
      for (int i = 0; i < size; i++) {
        float xAxisCanvasX = lineSpace + columnWidth * labels.keyAt(i) + columnWidth / 2;
        canvas.drawText(labels.valueAt(i), xAxisCanvasX, xAxisLabelY, textPaint);
        canvas.drawPoint(xAxisCanvasX, axisY, axisPaint);
      }
    }

    // The bar stroke width: a fixed dimension in mode 2, otherwise 3/5 of the column width. For
    // example, a column width of 137 gives about 82.
    if (mode == 2) {
      progressCircleHeight = progressBigSize;
    } else {
      progressCircleHeight = 3 * columnWidth / 5;
    }

    // Raises the bar base by half the axis width and half the stroke, so the round cap rests on
    // top of the axis line instead of crossing it.
    progressStartHeight = progressStartHeight - lineBigWidth / 2 - progressCircleHeight / 2;

    progressPaint.setStrokeWidth(progressCircleHeight);
    fillPaint.setStrokeWidth(progressCircleHeight);

    // Leaves room for the top round cap, so a value equal to maxValue reaches the top without
    // being clipped.
    progressMaxHeight = progressStartHeight - progressCircleHeight / 2;

    for (int i = 0; i < columnCount; i++) {

      float columnX = lineSpace + columnWidth * i + columnWidth / 2;
      if (values != null && values.get(i) > 0) {
        //定义一个线性梯度值
        float progress_height = (values.get(i) / maxValue) * progressMaxHeight;
        // The gradient runs from startColor at the bar base to endColor near the top of the view,
        // so a bar's colour depends on how tall it is.
        Shader mShader2 = new LinearGradient(columnX, progressStartHeight, columnX, progressCircleHeight / 2, startColor, endColor, Shader.TileMode.MIRROR);
        progressPaint.setShader(mShader2);
        canvas.drawLine(columnX, progressStartHeight, columnX, progressStartHeight - progress_height, progressPaint);
      } else {
        // A column without a positive value is drawn as a round dot the width of a bar, in the
        // background colour.
        canvas.drawCircle(columnX, progressStartHeight, progressCircleHeight / 2, fillPaint);
      }
    }

    // Shows the no-data drawing, centred in the view, when there are no stored values.
    NoDataRenderer.drawNoData(canvas, values == null || values.size() == 0, getPaddingLeft() + getWidth() / 2, getPaddingTop() + getHeight() / 2, false);

    textPaint.setTextSize(textSmallSize);
    textPaint.setColor(normalTextColor);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.getTextBounds("0:0", 0, 2, bounds1);

    //draw scale label
    if (scaleLabels != null) {
      for (int i = 1; i <= scaleLabels.size(); i++) {
        // Places each scale label just below its grid line, then centres it there using its
        // measured height and half the ascent.
        float y = axisY - gridSpace * i + textTopSpace;
        Rect bounds = new Rect();
        textPaint.getTextBounds(scaleLabels.get(i - 1), 0, scaleLabels.get(i - 1).length(), bounds);
        y = (bounds.height() / 2 + y - (textPaint.ascent() / 2));
        canvas.drawText(scaleLabels.get(i - 1), lineSpace, y, textPaint);
      }
    }

    if (targetValue > 0) {//draw target mark
      textPaint.setColor(Color.WHITE);
      // Maps the target onto the same 0..axisY range as the grid lines, so the target line agrees
      // with the scale labels. For example, a target of 5000 with maxValue 15000 and axisY 300
      // gives y = 200.
      float targetY = axisY - (targetValue / maxValue) * axisY;

      Path path = new Path();
      path.moveTo(lineSpace, targetY);
      path.lineTo(canvas.getWidth() - lineSpace, targetY);
      gridPaint.setColor(Color.WHITE);
      canvas.drawPath(path, gridPaint);

      targetY = targetY + textTopSpace;
      // The icon is drawn just left of lineSpace, separated by iconLeftPadding and with its top
      // textTopSpace below the target line. The target number is drawn starting at lineSpace.
      canvas.drawBitmap(
          targetIcon,
          new Rect(0, 0, targetIcon.getWidth(), targetIcon.getHeight()),
          new RectF(lineSpace - iconLeftPadding - targetIcon.getWidth(), targetY, lineSpace - iconLeftPadding,
              targetIcon.getHeight() + targetY), null);

      Rect bounds = new Rect();
      textPaint.getTextBounds(String.valueOf(targetValue), 0, String.valueOf(targetValue).length(), bounds);
      targetY = targetY + bounds.height() / 2 - (textPaint.ascent() / 2);
      canvas.drawText(String.valueOf(targetValue), lineSpace, targetY, textPaint);
    }
  }

  /**
   * Rounds the scale top up from the data maximum. For type 1 it starts at 1000 and adds 500 until
   * it is greater than maxValue. For example, a maximum of 2300 gives 2500, and the labels become
   * 500, 1000, 1500, 2000 and 2500. If setData returned early on empty input, the maxValue from
   * the previous call is used instead.
   */
  public void setStepData(List<Recorder.Item> record, long timestamp, int data, int type) {

    setData(record, timestamp, data, type);
    float scaleMax;
    if (type == 1) {
      scaleMax = 1000;
      if (maxValue > 1000) {
        do {
          scaleMax += 1 * 500;
        } while (!(scaleMax > maxValue) || scaleMax / 5 != Math.ceil(scaleMax / 5));
      }
    } else {

      // For the other modes the scale is at least 15000 and grows in steps of 1000. For example,
      // 15200 becomes 16000, with a label step of 3200.
      if (maxValue > 15000) {

        scaleMax = 15000;
        do {
          scaleMax += 1 * 1000;
        } while (!(scaleMax > maxValue) || scaleMax / 5 != Math.ceil(scaleMax / 5));
      } else {
        scaleMax = 15000;
      }
    }
    maxValue = scaleMax;

    float scaleUnit = maxValue / 5;

    // Writes five labels, from the top value at key 4 down to one fifth of it at key 0, replacing
    // entries of the map scaleLabels points to.
    for (float i = 0; i < 5; i++) {
      scaleLabels.put((int) (4 - i), String.valueOf((int) (maxValue - (i * scaleUnit))));
    }
  }


  /**
   * Same rounding as setStepData on a minutes scale. Type 1 starts at 15 and steps by 5, so 23
   * becomes 25 with labels 5 to 25. Other types start at 60 and step by 10, so 73 becomes 80 with
   * a label step of 16.
   */
  public void setMinuteData(List<Recorder.Item> record, long timestamp, int data, int type) {

    setData(record, timestamp, data, type);
    float scaleMax;
    if (type == 1) {
      scaleMax = 15;
      if (maxValue > 15) {

        do {
          scaleMax += 1 * 5;
        } while (!(scaleMax > maxValue) || scaleMax / 5 != Math.ceil(scaleMax / 5));
      }
    } else {

      if (maxValue > 60) {

        scaleMax = 60;
        do {
          scaleMax += 1 * 10;
        } while (!(scaleMax > maxValue) || scaleMax / 5 != Math.ceil(scaleMax / 5));
      } else {
        scaleMax = 60;
      }
    }
    maxValue = scaleMax;

    float scaleUnit = maxValue / 5;

    for (float i = 0; i < 5; i++) {
      scaleLabels.put((int) (4 - i), String.valueOf((int) (maxValue - (i * scaleUnit))));
    }

  }


  /**
   * Count charts use a fixed top of 12 and the 3/6/9/12 labels, whatever the data's maximum is.
   */
  public void setCountData(List<Recorder.Item> record, long timestamp, int data, int type) {

    setData(record, timestamp, data, type);
    maxValue = 12;
    scaleLabels = countLabels;

  }

  /**
   * Stores the target, the mode and a calendar set to timestamp. It then rebuilds values from the
   * records, keeping only positive values, and picks the column count and x-axis labels for the
   * mode.
   */
  public void setData(List<Recorder.Item> record, long timestamp, int data, int type) {
    int step = 0;
    targetValue = data;
    calendar = new GregorianCalendar();
    calendar.setTimeInMillis(timestamp);

    mode = type;
    values = new SparseIntArray();
    // With no records, values is left empty and columnCount, labels and maxValue keep their
    // earlier values. The redraw then shows the no-data overlay.
    if (record == null || record.size() == 0) {
      invalidate();
      return;
    }

    // The largest value is taken across all records, including non-positive ones. Only positive
    // values are stored in values.
    maxValue = record.get(0).value;
    for (int i = 0; i < record.size(); i++) {
      if (record.get(i).value > maxValue) {
        maxValue = record.get(i).value;
      }

      if (record.get(i).value > 0) {
        values.put(record.get(i).time, record.get(i).value);
      }
    }

    if (type == 1) {
      columnCount = 48;
      labels = hourLabels;
    } else if (type == 3) {
      dayLabels = new SparseArray<String>();
      // Takes the number of days in the month that contains timestamp.
      columnCount = calendar.getActualMaximum(Calendar.DATE);
      // label day 1 and then every fifth day of the month
      int labe = 1;
      // The first two passes both write day 1 at key 0, and after that labe goes 5, 10, 15 and so
      // on. For a 31-day month this labels columns 0, 4, 9, 14, 19, 24 and 29 with days 1, 5, 10,
      // 15, 20, 25 and 30, then stops at 35.
      while (labe <= columnCount) {
        dayLabels.put(labe - 1, String.valueOf(labe));

        if (step > 0) {
          labe = step * 5;
        }
        step++;
      }
      labels = dayLabels;
    } else if (type == 2) {
      columnCount = 7;
      labels = weekLabels;
    }

    invalidate();
  }

}
