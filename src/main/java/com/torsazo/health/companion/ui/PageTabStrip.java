/*
 * Lays out tab views in a row and draws a bottom indicator under the selected child, plus short
 * vertical dividers between neighbouring children. setScrollPosition stores the page index and the
 * scroll fraction, and onDraw slides the indicator between the current child and the next one by
 * that fraction.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PageTabStrip extends LinearLayout {

  private int selectedPosition;
  private float positionOffset;

  private Paint indicatorPaint;
  private Paint dividerPaint;
  private int indicatorHeight;
  private float dividerHeightRatio;


  public PageTabStrip(Context context) {
    this(context, null);
    initPaints();
  }

  public PageTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    initPaints();
  }

  public PageTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  private void initPaints() {
    // LinearLayout skips onDraw by default, so the indicator and dividers would never appear
    // without this call.
    setWillNotDraw(false);
    final float density = getResources().getDisplayMetrics().density;

    // The 4 dp indicator height and the 1 dp divider width are converted to pixels with the
    // display density.
    indicatorHeight = (int) (4 * density);
    indicatorPaint = new Paint();
    dividerHeightRatio = 0.5f;
    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int) (1 * density));
  }

  public void setSelectedIndicatorColor(int color) {
    indicatorPaint.setColor(color);
    invalidate();
  }

  public void setSelectedIndicatorHeight(int indicatorHeightPx) {
    indicatorHeight = indicatorHeightPx;
    invalidate();
  }

  public void setDividerColor(int color) {
    dividerPaint.setColor(color);
    invalidate();
  }

  public void setScrollPosition(int position, float positionOffset) {
    this.selectedPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    // The ratio is clamped to 0..1 before scaling. The default of 0.5 makes the dividers half the
    // strip height.
    final int dividerHeightPx =
        (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);

    if (childCount > 0) {
      // selectedPosition must be a valid child index whenever there are children.
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();

      // Interpolates linearly toward the next child. For example, at offset 0.25 with the current
      // left at 0 and the next left at 200, the indicator's left edge is 50.
      if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
        // Draw the selection partway between the tabs
        View nextTitle = getChildAt(selectedPosition + 1);
        left = (int) (positionOffset * nextTitle.getLeft() +
            (1.0f - positionOffset) * left);
        right = (int) (positionOffset * nextTitle.getRight() +
            (1.0f - positionOffset) * right);
      }

      // Trims a quarter of the width from each side, so the indicator covers the middle half of
      // the tab. A 200 px span is drawn from 50 to 150.
      int temp = (int) ((right - left) * 0.25);
      left = left + temp;
      right = right - temp;
      canvas.drawRect(left, height - indicatorHeight,
          right, height, indicatorPaint);
    }

    // Vertically center the dividers in the page strip
    final int dividerTop = (height - dividerHeightPx) / 2;

    // A divider goes at the right edge of every child except the last.
    for (int i = 0; i < childCount - 1; i++) {
      View child = getChildAt(i);
      canvas.drawLine(child.getRight(), dividerTop,
          child.getRight(), dividerTop + dividerHeightPx, dividerPaint);
    }
  }
}
