/*
 * Draws a progress gauge: a half-ellipse arc with a gradient-filled area under it, a circular
 * marker holding the sport's icon that moves along the arc with the percentage, and the percentage
 * text above the marker. setProgress stores the value, loads the icon, sizes the marker to enclose
 * it and measures the text. onSizeChanged builds the arc geometry and gradients from the view
 * size. onDraw then places the marker and keeps both it and the text inside the view.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import companion.misc.FontHelper;
import companion.misc.R;
import companion.misc.SportStyles;

public class PercentView extends View {

  private LinearGradient fillGradient;
  private LinearGradient strokeGradient;

  private RectF arcBounds = new RectF();
  private Rect textBounds = new Rect();
  private Path arcPath = new Path();

  private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Drawable indicatorIcon;
  private int progress;
  private String percentText;

  /**
   * Used as the marker radius until setProgress sizes the marker from the icon.
   */
  private int indicatorRadius = 30;  // 小圆点半径
  private float indicatorX;
  private float indicatorY;
  /**
   * Replaced from resources in initPaints. It is also the downward nudge applied when the marker
   * is clamped to an edge.
   */
  private int textPadding = 10;  // 小圆点和数字之间的间距

  public PercentView(Context context) {
    this(context, null);
  }

  public PercentView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  public void setProgress(int newValue, SportType sportType) {
    progress = newValue;
    // The style map must hold an entry for sportType, since its iconRes is read directly.
    int iconRes =
        SportStyles.getInstance().getStyleMap().get(sportType).iconRes;
    indicatorIcon = ContextCompat.getDrawable(getContext(), iconRes);
    // The radius is half the icon's longer side times the square root of 2, so the circle encloses
    // the icon's corners. A 48 px icon gives 24, then sqrt(24^2 * 2) ≈ 33.9, truncated to 33.
    indicatorRadius = (int) Math.sqrt(Math.pow(Math.max(indicatorIcon.getIntrinsicHeight(),
        indicatorIcon.getIntrinsicWidth()) / 2, 2) * 2);
    percentText = progress + getResources().getString(
        R.string.health_sport_detail_progress_unit);
    // Bounds are measured here so onDraw can centre and clamp the text without measuring again.
    textPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The diagonal fill gradient and the stroke gradient below are rebuilt on every size change.
    if (fillGradient == null || w != oldw || h != oldh) {
      fillGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft() + getMeasuredWidth(), getPaddingTop() + getMeasuredHeight(),
          getResources().getColor(R.color.health_sport_percent_start),
          getResources().getColor(R.color.health_sport_percent_end),
          Shader.TileMode.CLAMP);
      arcPaint.setShader(fillGradient);
    }
    // The bounds cover the lower half of the view, so the arc is the top half of an ellipse
    // running from (0, 3h/4) over (w/2, h/2) to (w, 3h/4).
    arcBounds.set(0, h / 2, w, h);
    // 为了填充进度弧线的背景色
    arcPath.reset();
    arcPath.addArc(arcBounds, -180, 180);
    // Running the path down the right edge and back along the bottom turns the arc into a closed
    // area that the vertical gradient fills.
    arcPath.lineTo(w, h);
    arcPath.lineTo(0, h);
    strokeGradient = new LinearGradient(getPaddingLeft(),
        getPaddingTop(), getPaddingLeft(), getPaddingTop() + getMeasuredHeight(),
        getResources().getColor(R.color.health_sport_percent_top),
        getResources().getColor(R.color.health_sport_percent_bottom),
        Shader.TileMode.CLAMP);
    gradientPaint.setShader(strokeGradient);
  }


  private void initPaints() {
    Resources res = getResources();
    // 弧线，进度底线
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setColor(res.getColor(R.color.health_sport_percent_start));
    arcPaint.setStrokeWidth(res.getDimensionPixelOffset(
        R.dimen.health_sport_detail_info_icon_padding));
    // 小圆点
    indicatorPaint.setColor(res.getColor(R.color.health_sport_percent_end));
    indicatorPaint.setStyle(Paint.Style.FILL);
    // 文字
    textPaint.setTextSize(res.getDimensionPixelSize(
      R.dimen.health_sport_detail_text_size_large));
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(res.getColor(android.R.color.white));
    FontHelper.applyTypeface(getContext(), textPaint);

    textPadding = res.getDimensionPixelSize(
        R.dimen.health_common_space_tiny);
    // Gives a text for progress 0 before any setProgress call.
    percentText = progress + getResources().getString(
        R.string.health_sport_detail_progress_unit);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // 画布总宽度
    float width = getWidth();
    float height = getHeight();
    // draw arc
    canvas.drawArc(arcBounds, -180, 180, false, arcPaint);
    // 相当于填充弧线的背影色
    canvas.drawPath(arcPath, gradientPaint);

    // Capped at 100 so the marker's x never runs past the right edge.
    int safeProgress = progress < 100 ? progress : 100;
    // 计算小圆点X坐标
    indicatorX = safeProgress * width / 100;
    // 根据圆心公式：(0-x)^2 + (Y-height/2)^2 = (height/2)^2;
    indicatorY = height - (float) Math.sqrt(1.0 - Math.pow((0.5 - (safeProgress / 100f)), 2)) * (height / 2);
    // At 100 or more, the marker is pulled left by its radius so it stays inside the right edge,
    // and it is lowered by textPadding.
    if (progress >= 100) {
      indicatorX -= indicatorRadius;
      indicatorY += textPadding;
    }
    // Near 0 the same clamping keeps the marker inside the left edge.
    if (indicatorX <= indicatorRadius) {
      indicatorX = (float) indicatorRadius;
      indicatorY += textPadding;
    }

    // Negative progress draws only the arc and its fill.
    if (progress >= 0) {
      canvas.drawCircle(indicatorX, indicatorY, indicatorRadius, indicatorPaint);
      // The icon is null until setProgress runs; once set, it is drawn at its intrinsic size
      // centred on the marker.
      if (indicatorIcon != null) {
        int iconWidth = indicatorIcon.getIntrinsicWidth();
        int iconHeight = indicatorIcon.getIntrinsicHeight();
        indicatorIcon
            .setBounds((int) indicatorX - iconWidth / 2, (int) indicatorY - iconHeight / 2,
                (int) indicatorX + iconWidth / 2, (int) indicatorY + iconHeight / 2);
        indicatorIcon.draw(canvas);
      }
      // The text is centred over the marker and clamped between the view's left and right edges.
      // Its baseline sits textPadding above the top of the marker.
      float textStartX = indicatorX - textBounds.width() / 2f;
      if (textStartX < 0) {
        textStartX = 0;
      } else if (textStartX + textBounds.width() > width) {
        textStartX = width - textBounds.width();
      }
      canvas.drawText(percentText, textStartX, indicatorY - indicatorRadius - textPadding, textPaint);
    }
  }
}
