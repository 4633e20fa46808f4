/*
 * Draws a horizontal bar chart of pace per distance unit. Each row has a rounded bar, the pace
 * time, the change from the previous row and a distance label, drawn against a vertical axis and
 * three dashed scale lines. setPaceData caps the rows at 50, sets the axis maximum, measures label
 * widths and fixes a view height, which onMeasure then keeps. onSizeChanged builds the bar
 * gradient once the width is known, and onDraw reads all of this shared state to lay out the rows
 * top to bottom. Before data is set, or when the list is empty, it draws one placeholder row and a
 * no-data marker.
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

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

import companion.misc.FontHelper;
import companion.misc.SportFormatter;
import companion.misc.R;
import companion.misc.NoDataRenderer;
import companion.misc.SportDetailBinder;
import companion.misc.PacePoint;

public class PaceView extends View {
  private List<PacePoint> paceItems;
  private boolean layoutDone;
  /**
   * Starts true so a draw before setPaceData shows the placeholder row and never reads the
   * still-null paceItems.
   */
  private boolean isEmpty = true;
  /**
   * Scale maximum in minutes. A bar's length is its pace seconds divided by axisMax * 60, and the
   * three grid labels are axisMax / 3, 2 * axisMax / 3 and axisMax.
   */
  private int axisMax;

  private Paint infoPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint gridPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint changePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Rect textBounds = new Rect();

  private int viewWidth;
  private int viewHeight;
  private LinearGradient barGradient;

  /**
   * These defaults are replaced from dimension resources in loadResources. bottomMargin stays 10
   * and reserves room under the rows for the scale labels.
   */
  private int itemHeight = 32;  // 32px 8*4
  private int itemSpacing = 10;  // 10px
  private int bottomMargin = 10;
  private Path gridPath = new Path();
  private RectF barRect = new RectF();  // 绘画矩形

  /**
   * Width and height of the longest distance label as measured with infoPaint. textWidth sets
   * where the axis starts, and textHeight is added to the view height.
   */
  private int textWidth;
  private int textHeight;

  private String timeFormatSpeed;
  private String shareTimeFormat;
  private String increaseFormat;
  private String decreaseFormat;
  private int insideTextColor;
  private int highlightColor;
  private int decreaseColor;
  private int increaseColor;
  private int speedStartColor;
  private int speedEndColor;
  private String speedDistanceFormat;
  private String distanceUnit;
  private int distanceLabelWidth;
  private int timeLabelWidth;
  private int paceLabelWidth;
  /**
   * Character count of the "<"-prefixed longest label, used to right-align shorter labels by
   * character ratio.
   */
  private int labelTemplateLength;
  private int textSizeSmall;
  private int textSizeLarge;
  private int dataStrokeWidth;
  private int infoStrokeWidth;

  public PaceView(Context context) {
    super(context);
    initStyle(null, 0);
  }

  public PaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initStyle(attrs, 0);
  }

  public PaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initStyle(attrs, defStyle);
  }

  public void setPaceData(List<PacePoint> paceItemList, float averageSpeed, int maxAggregation) {
    int originalSize = paceItemList.size();
    // If the list is empty this value remains, so the scale comes from maxAggregation; either way
    // axisMax ends up a multiple of 3.
    axisMax = maxAggregation * 3;
    isEmpty = SportDetailBinder.isEmptyList(paceItemList);
    if (!isEmpty) {
      // Only the first 50 points are kept, and subList returns a view backed by the caller's list.
      // originalSize is lowered so the height matches the rows drawn.
      if (paceItemList.size() < 50) {
        paceItems = paceItemList;
      } else {
        paceItems = paceItemList.subList(0, 50);
        originalSize = 50;
      }
      // round the axis maximum up to the next multiple of 3
      int minutes = Math.round(averageSpeed);
      // Example: an average of 7.4 rounds to 7, and 7 % 3 is 1, so axisMax becomes 9. An exact
      // multiple still gains a full step, so 6 also becomes 9.
      axisMax = minutes + ((3 - (minutes %3)));
    }
    // calculate width
    String shareTime = String.format(shareTimeFormat, 10, 10);
    timePaint.getTextBounds(shareTime, 0, shareTime.length(), textBounds);
    timeLabelWidth = textBounds.width();
    String increase = String.format(decreaseFormat, 10, 10);
    changePaint.getTextBounds(increase, 0, increase.length(), textBounds);
    paceLabelWidth = textBounds.width();

    // The last row's label is measured because it is the longest, with the largest count and the
    // "<" prefix.
    String sample = "<" + String.format(speedDistanceFormat, originalSize, distanceUnit);
    labelTemplateLength = sample.length();
    labelPaint.getTextBounds(sample, 0, sample.length(), textBounds);
    distanceLabelWidth = textBounds.width();
    infoPaint.getTextBounds(sample, 0, sample.length(), textBounds);
    textHeight = textBounds.height();
    textWidth = textBounds.width();

    // An empty list still reserves one row for the placeholder drawn by onDraw.
    originalSize = originalSize > 0 ? originalSize :  1;
    // Example: 3 rows with itemHeight 32 and itemSpacing 10 give 96 + 40 = 136 px. Padding, the 10
    // px bottom margin and one text line for the scale labels are added to that.
    viewHeight = itemHeight * originalSize + itemSpacing * (originalSize + 1) +
        getPaddingTop() + getPaddingBottom() + bottomMargin + textHeight;
    // The view must already have layout params, for example after inflation into a parent. The
    // fixed height is written into them so the parent lays the view out at that size.
    ViewGroup.LayoutParams params = getLayoutParams();
    params.height = viewHeight;
    setLayoutParams(params);
    // Tells onMeasure to keep this computed height instead of the height from the parent's spec.
    layoutDone = true;
    invalidate();
  }

  private void initStyle(AttributeSet attrs, int defStyle) {
    // Must run before the paint setup below, which reads the sizes and colors it loads.
    loadResources();

    barPaint.setStrokeWidth(dataStrokeWidth);
    barPaint.setStyle(Paint.Style.FILL);

    infoPaint.setStrokeWidth(infoStrokeWidth);
    infoPaint.setTextSize(textSizeSmall);
    infoPaint.setAlpha(0x80);  // 50% alpha
    infoPaint.setStyle(Paint.Style.FILL);
    infoPaint.setColor(insideTextColor);
    FontHelper.applyTypeface(getContext(), infoPaint);

    labelPaint.setTextSize(textSizeSmall);
    labelPaint.setAlpha(0x80);  // 50% alpha
    labelPaint.setStyle(Paint.Style.FILL);
    labelPaint.setColor(insideTextColor);

    // 垂直方向网格线画笔
    gridPaint.setStrokeWidth(infoStrokeWidth);
    gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    gridPaint.setColor(highlightColor);
    gridPaint.setAlpha(0x3C);
    // Dashes are 4 px on and 4 px off for the vertical scale lines.
    gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    FontHelper.applyTypeface(getContext(), gridPaint);

    timePaint.setTextSize(textSizeLarge);
    timePaint.setStyle(Paint.Style.FILL);
    timePaint.setColor(highlightColor);
    FontHelper.applyTypeface(getContext(), timePaint);

    changePaint.setTextSize(textSizeSmall);
    changePaint.setStyle(Paint.Style.FILL);
    FontHelper.applyTypeface(getContext(), changePaint);
  }

  /**
   * The distance unit follows the device's imperial or metric setting.
   */
  private void loadResources() {
    Resources res = getResources();
    speedDistanceFormat = res.getString(
        R.string.health_sport_detail_speed_distance_format);
    distanceUnit = SportFormatter.getUnit(
        res, UnitsUtility.isImperial(getContext()), SportDataType.Distance);
    timeFormatSpeed = res.getString(
        R.string.health_sport_detail_time_format_speed);
    insideTextColor = res.getColor(R.color.health_sport_text_inside);
    highlightColor = res.getColor(android.R.color.white);
    speedStartColor = res.getColor(R.color.health_sport_speed_start);
    speedEndColor = res.getColor(R.color.health_sport_speed_end);
    shareTimeFormat = res.getString(R.string.health_sport_share_time_format_speed);
    increaseFormat = res.getString(R.string.health_sport_detail_speed_increase);
    decreaseFormat = res.getString(R.string.health_sport_detail_speed_decrease);
    increaseColor = res.getColor(R.color.health_sport_speed_increase);
    decreaseColor = res.getColor(R.color.health_sport_speed_decrease);

    textSizeSmall = res.getDimensionPixelSize(
        R.dimen.health_sport_detail_text_size_small);
    textSizeLarge = res.getDimensionPixelSize(
        R.dimen.health_sport_detail_text_size_large);
    itemHeight = res.getDimensionPixelSize(R.dimen.health_sport_detail_pace_height);
    itemSpacing = res.getDimensionPixelSize(
        R.dimen.health_sport_detail_pace_interval);
    infoStrokeWidth = res.getDimensionPixelSize(
        R.dimen.health_sport_detail_info_stroke_width);
    dataStrokeWidth = res.getDimensionPixelSize(
        R.dimen.health_sport_detail_data_stroke_width);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Height comes from the parent only until setPaceData has fixed it.
    if (!layoutDone) {
      viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(viewWidth, viewHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The gradient is created once, on the first size change with a known width, and spans from
    // the left padding to two thirds of the width. With CLAMP, any part of a bar beyond that keeps
    // the end color.
    if (viewWidth != 0 && null == barGradient) {
      barGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft() + viewWidth * 2 / 3, getPaddingTop(), speedStartColor, speedEndColor,
          Shader.TileMode.CLAMP);
      barPaint.setShader(barGradient);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Bars and grid lines fill the range from startX to two thirds of the width; the right third
    // holds the time and change text.
    int effectiveWidth = viewWidth * 2 / 3;
    // The axis sits 10 px right of the widest distance label.
    int startX = 10 + getPaddingLeft() + textWidth;

    // draw axis
    canvas.drawLine(startX, getPaddingTop(), startX, viewHeight - getPaddingBottom() - textHeight / 2
         - bottomMargin / 2, infoPaint);

    // Placeholder: one label for a single distance unit and one axis dot, both centred vertically,
    // then the no-data marker at the middle of the view.
    if (isEmpty) {
      int count = 1;
      String sample = String.format(speedDistanceFormat, count, distanceUnit);
      canvas.drawText(sample, getPaddingLeft(), viewHeight / 2  + textHeight / 2, infoPaint);
      canvas.drawCircle(startX, viewHeight / 2, 5.0f, infoPaint);
      NoDataRenderer.drawNoData(canvas, isEmpty,
          getPaddingLeft() + getWidth() / 2,
          viewHeight / 2  + textHeight / 2, false);
    } else {
      int total = paceItems.size();
      // Half of ascent plus descent is negative. Subtracting it from the row centre puts the
      // text's visual middle on that centre.
      int timeMarginY = (int) ((timePaint.descent() + timePaint.ascent()) / 2);
      int paceMarginY = (int) ((changePaint.descent() + changePaint.ascent()) / 2);
      for (int i = 0; i < total; i++) {
        PacePoint pacePoint = paceItems.get(i);
        // pace is treated as minutes, so paceAggregation holds whole seconds, later split into
        // minutes and seconds with / 60 and % 60.
        int paceAggregation = (int)(pacePoint.pace * 60);

        // 画矩形
        int top = (itemHeight + itemSpacing) * i + itemSpacing + getPaddingTop();
        // Example: with 500 px from startX to effectiveWidth, pace 4.5 (270 s) and axisMax 9, the
        // bar spans 500 * 270 / 9 / 60 = 250 px, half the scale. Multiplying before dividing keeps
        // integer precision, and the 3 px offset keeps the bar off the axis line.
        barRect.set(startX + 3, top,
            startX + 3 + (effectiveWidth - startX) * paceAggregation / axisMax / 60,
            top + itemHeight);
        // A corner radius of half the row height gives the bar round ends.
        canvas.drawRoundRect(barRect, itemHeight / 2, itemHeight / 2, barPaint);

        canvas.drawCircle(startX, itemHeight / 2 + top, 5.0f, infoPaint);
        timePaint.setAlpha(0xFF);
        // draw time
        canvas.drawText(String.format(shareTimeFormat, paceAggregation / 60, paceAggregation % 60),
            viewWidth - getPaddingRight() - timeLabelWidth / 2 - paceLabelWidth - 20,
            itemHeight / 2 + top - timeMarginY, timePaint);

        // draw change, in the middle, not the first or last
        if (i != 0 && i != total - 1) {
          int lastAggregation = (int)(paceItems.get(i - 1).pace * 60);
          // A negative change means fewer seconds than the previous row, and it is shown with the
          // increase format and color. Example: a previous 300 s and a current 285 s give -15,
          // drawn as 0 minutes 15 seconds.
          int change = paceAggregation - lastAggregation;
          if (change < 0) {
            change = -change;
            changePaint.setColor(increaseColor);
            canvas.drawText(String.format(increaseFormat, change / 60, change % 60),
                viewWidth - getPaddingRight() - paceLabelWidth / 2 - 10,
                itemHeight / 2 + top - paceMarginY, changePaint);
          } else {
            // A zero change also falls here and uses the decrease format and color.
            changePaint.setColor(decreaseColor);
            String s = String.format(decreaseFormat, change / 60, change % 60);
            canvas.drawText(s,
                viewWidth - getPaddingRight() - paceLabelWidth / 2 - 10,
                itemHeight / 2 + top - paceMarginY, changePaint);
          }
        }

        // distance label
        if (i == total - 1) {
          String sample =
              "<" + String.format(speedDistanceFormat, i + 1, distanceUnit);
          // It is shifted left by how much wider it measured with labelPaint than textWidth did
          // with infoPaint.
          canvas.drawText(sample, getPaddingLeft() - (distanceLabelWidth - textWidth),
              top + itemHeight / 2  + textHeight / 2, labelPaint);
        } else {
          String sample = String.format(speedDistanceFormat, i + 1, distanceUnit);
          // Shorter labels are right-aligned approximately by assuming equal character widths. A
          // 4-character label against a 6-character template starts textWidth * 2 / 6 px further
          // right.
          canvas.drawText(sample, getPaddingLeft() + (textWidth * (labelTemplateLength - sample.length()) / labelTemplateLength),
              top + itemHeight / 2  + textHeight / 2, infoPaint);
        }
      }
    }

    // draw grid and scale
    String sample = String.format(timeFormatSpeed, 1, 0);
    // These bounds centre each scale label on its grid line and set how far down the dashed lines
    // reach.
    infoPaint.getTextBounds(sample, 0, sample.length(), textBounds);
    for (int i = 1; i <= 3; i++) {
      // Lines fall at one third, two thirds and all of the bar span, matching bar lengths for
      // axisMax / 3, 2 * axisMax / 3 and axisMax minutes.
      int x = (effectiveWidth  - startX) * i / 3 + startX;
      gridPath.reset();
      gridPath.moveTo(x, getPaddingTop());
      gridPath.lineTo(x, viewHeight - getPaddingBottom() - bottomMargin - textBounds.height());
      canvas.drawPath(gridPath, gridPaint);

      // Labels show whole minutes with zero seconds, and since axisMax is a multiple of 3 the
      // division is exact.
      String timeSpeed = String.format(shareTimeFormat, axisMax / 3 * i, 0);
      canvas.drawText(timeSpeed, x - textBounds.width() / 2,
          viewHeight - getPaddingBottom() - bottomMargin / 2 + textBounds.height() / 2 -
              (infoPaint.descent() + infoPaint.ascent()) / 2, infoPaint);
    }
  }
}
