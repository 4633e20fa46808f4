/*
 * Draws a scrolling ruler-style picker, horizontal or vertical, whose selected integer index sits
 * under a fixed center line, and lets the user drag or fling it. Touch moves add to a pixel offset
 * in offsetX or offsetY. applyScrollDelta turns each whole tick spacing of that offset into an
 * index step, and the remainder shifts the drawn ticks. On release, snapToStep rounds and aligns
 * the index and clears the offset, then startFling starts the Scroller. computeScroll feeds the
 * Scroller's positions back through the same offset path until it ends and snaps again. Each index
 * change reaches the listener through notifyValueChanged.
 */
package com.torsazo.companion.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.torsazo.companion.R;

public class WheelPicker extends View {

    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    /**
     * Selected tick index. The constructor replaces this default with the styled attribute.
     * Drawing and getValue scale it by unitMultiplier, while the listener receives it raw or
     * halved.
     */
    private int currentIndex = 80;
    /**
     * Inclusive upper bound. applyScrollDelta and snapToStep clamp to it, and ticks above it are
     * drawn without labels.
     */
    private int maxIndex = 300;
    /**
     * Every displayScale-th index is a major tick. Only the values 10 and 2 produce labels and
     * listener callbacks.
     */
    private int displayScale = 10;
    /**
     * Distance between adjacent ticks in dp; it is multiplied by density wherever pixels are
     * needed.
     */
    private int tickSpacing = 12;
    private int minIndex = 0;
    /**
     * Private and never reassigned, so the displayed and returned values equal the index itself.
     */
    private int unitMultiplier = 1;
    /**
     * Step that the index snaps to on release, and that the center value is rounded down to. Zero
     * would make the modulo in snapToStep and the draw methods throw ArithmeticException.
     */
    private int chooseUnit = 1;
    private String unitText;

    /**
     * Last finger coordinate while dragging, or last Scroller position while flinging; the next
     * delta is measured from it.
     */
    private int lastX, lastY;
    /**
     * Pixels scrolled but not yet turned into whole index steps. A positive value means the
     * content moved toward lower coordinates, so the index grows.
     */
    private int offsetX, offsetY;
    private int orientation;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private OnValueChangeListener valueChangeListener;
    private int viewWidth;
    private int viewHeight;
    private float density;

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }

    /**
     * Reads orientation, unit text, start index and maximum by position within the WheelPicker
     * styleable array. The order of that declaration therefore decides which attribute each index
     * reads.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(getContext());

        density = context.getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        // The TypedArray is recycled once all four reads are done.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelPicker);
        orientation = a.getInt(0, ORIENTATION_HORIZONTAL);
        unitText = a.getString(1);
        currentIndex = a.getInt(3, 0);
        maxIndex = a.getInt(2, 300);
        a.recycle();
    }

    /**
     * No invalidate here: the new step shows on the next draw and applies on the next release.
     */
    public void setChooseUnit(int chooseUnit) {
        this.chooseUnit = chooseUnit;
    }

    /**
     * Values other than the two constants make onDraw draw nothing and stop touches from moving
     * the index.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public int getValue() {
        return currentIndex * unitMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only logs; sizing is left to the default View measuring.
        Log.d("TuneWheel", "onMeasure -> width.specMode:" + MeasureSpec.getMode(widthMeasureSpec) + ", width.size:" + MeasureSpec.getSize(widthMeasureSpec)
                + ", height.specMode:" + MeasureSpec.getMode(heightMeasureSpec) + ", height.size:" + MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        Log.d("TuneWheel", "onLayout -> change:" + change + ", left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom);
        // Caches the size that every draw and tick loop reads. Until the first layout both stay 0.
        viewWidth = getWidth();
        viewHeight = getHeight();
        super.onLayout(change, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order is value text, then ticks, then the center line, so the line is painted on
        // top.
        if (orientation == ORIENTATION_HORIZONTAL) {
            drawCenterValueH(canvas);
            drawTicksH(canvas);
            drawCenterLineH(canvas);
        } else if (orientation == ORIENTATION_VERTICAL) {
            drawCenterValueV(canvas);
            drawTicksV(canvas);
            drawCenterLineV(canvas);
        }
    }

    /**
     * Draws the selected value centered above the ruler, with the unit text after it.
     */
    private void drawCenterValueH(Canvas canvas) {
        TextPaint currentValuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        currentValuePaint.setTextSize(50 * density);
        currentValuePaint.setColor(0xFFEF2929);
        // The width of the digit "0" serves both as the per-character width for centering and as
        // the text height for the baseline.
        float height = Layout.getDesiredWidth("0", currentValuePaint);
        float y = getPaddingTop() + (int) (20 * density) + height;
        float x = viewWidth / 2;

        int tmp = currentIndex * unitMultiplier;
        // Rounds down to a multiple of unitMultiplier*chooseUnit. For example, index 87 with
        // chooseUnit 5 gives 87 - 2 = 85.
        int paintValue = tmp - (tmp % (unitMultiplier * chooseUnit));
        int currentIndexWidthInChar = String.valueOf(paintValue).length();
        // Centers the string as if every character were as wide as "0": a 3-digit value starts 1.5
        // digit widths left of center.
        canvas.drawText(String.valueOf(paintValue), x - height * currentIndexWidthInChar / 2, y, currentValuePaint);

        if (unitText != null) {
            currentValuePaint.setColor(0xFFC2C2C2);
            currentValuePaint.setTextSize(30 * density);
            // The unit text starts right after the value's estimated right edge, plus a 4dp gap.
            float unitX = (int) (x + currentIndexWidthInChar * height / 2 + 4 * density);
            canvas.drawText(unitText, unitX, y, currentValuePaint);
        }
    }

    /**
     * Vertical variant: the value is left-aligned 20dp inside the left padding, with its baseline
     * half a digit width below the middle.
     */
    private void drawCenterValueV(Canvas canvas) {
        TextPaint currentValuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        currentValuePaint.setTextSize(50 * density);
        currentValuePaint.setColor(0xFFEF2929);
        float height = Layout.getDesiredWidth("0", currentValuePaint);
        float x = getPaddingLeft() + 20 * density;
        float y = viewHeight / 2 + height / 2;

        int tmp = currentIndex * unitMultiplier;
        int paintValue = tmp - (tmp % (unitMultiplier * chooseUnit));
        int currentIndexWidthInChar = String.valueOf(paintValue).length();
        canvas.drawText(String.valueOf(paintValue), x, y, currentValuePaint);

        if (unitText != null) {
            currentValuePaint.setColor(0xFFC2C2C2);
            currentValuePaint.setTextSize(30 * density);
            float unitX = (int) (x + height * currentIndexWidthInChar + 4 * density);
            canvas.drawText(unitText, unitX, y, currentValuePaint);
        }
    }

    /**
     * Draws an 8px red center marker from the vertical middle down 76dp, at the horizontal center.
     */
    private void drawCenterLineH(Canvas canvas) {
        int top = viewHeight / 2 + getPaddingTop();
        int bottom = (int) (top + 76 * density);
        canvas.save();
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(8);
        curPaint.setColor(Color.RED);
        canvas.drawLine(viewWidth / 2, top, viewWidth / 2, bottom, curPaint);
        canvas.restore();
    }

    private void drawCenterLineV(Canvas canvas) {
        // The marker starts at the horizontal center plus left padding and extends 76dp right, at
        // mid height.
        int left = viewWidth / 2 + getPaddingLeft();
        int right = (int) (left + 76 * density);
        canvas.save();
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(8);
        curPaint.setColor(Color.RED);
        int y = viewHeight / 2;
        canvas.drawLine(left, y, right, y, curPaint);
        canvas.restore();
    }

    /**
     * Pass i draws index currentIndex+i at i spacings right of center and currentIndex-i at i
     * spacings left, both shifted by -offsetX. j grows by two spacings per pass, so each side
     * reaches about half the width. With density 2, spacing 24px and width 1080, j runs 0..1056 in
     * steps of 48, so i reaches 22 and the outermost ticks sit 528px from center.
     */
    private void drawTicksH(Canvas canvas) {
        canvas.save();
        Paint shortPaint = new Paint();
        shortPaint.setStrokeWidth(8);
        shortPaint.setColor(0xFFCCCCCC);
        Paint longPaint = new Paint();
        longPaint.setStrokeWidth(8);
        longPaint.setColor(0x80CCCCCC);
        TextPaint wheelValuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        wheelValuePaint.setTextSize(18 * density);
        wheelValuePaint.setColor(0xFFAEAEAE);

        int endDistance = viewWidth;
        int alpha = longPaint.getAlpha();
        float wheelValueWidth = Layout.getDesiredWidth("0", wheelValuePaint);
        float y = viewHeight / 2 + getPaddingTop();
        //draw the ticks on both sides of the center
        int i = 0;
        int j = 0;
        while (j <= viewWidth) {
            int currentValueWidthInChar = String.valueOf(currentIndex + i).length();
            float x = viewWidth / 2 - offsetX + i * tickSpacing * density;
            //fade ticks of the ruler to enhance the visual effect of the outline
            if (j > 3 * endDistance / 5) {
                int distanceToTheEnd = endDistance * 2 / 5;
                int tickAlpha = (int) ((1.0f - (float) (j - 3 * endDistance / 5) / distanceToTheEnd) * alpha);
                longPaint.setAlpha(tickAlpha);
                shortPaint.setAlpha(tickAlpha);
            }
            // Right-hand tick, drawn only while it stays left of the right padding edge.
            if (x + getPaddingRight() < viewWidth) {
                // Major ticks are 42dp long and may be labeled; other ticks are 21dp.
                if ((currentIndex + i) % displayScale == 0) {
                    float endY = y + 42 * density;
                    canvas.drawLine(x, y, x, endY, shortPaint);
                    if (currentIndex + i <= maxIndex) {
                        switch (displayScale) {
                            case 10:
                                // The label is centered under the tick using the digit-width
                                // estimate. Its baseline sits one digit width above the bottom
                                // padding.
                                canvas.drawText(String.valueOf((currentIndex + i) * unitMultiplier), x - currentValueWidthInChar * wheelValueWidth / 2.0f, getHeight() - wheelValueWidth - getPaddingBottom(), wheelValuePaint);
                                break;
                            case 2:
                                // With displayScale 2 the label is half the scaled index, so index
                                // 30 shows "15". It is positioned by labelOffset.
                                canvas.drawText(String.valueOf((currentIndex + i) * unitMultiplier / 2), labelOffset(currentIndex + i, x, wheelValueWidth), getHeight() - wheelValueWidth - getPaddingBottom(), wheelValuePaint);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    float tmp = y + 21 * density;
                    canvas.drawLine(x, y, x, tmp, longPaint);
                }
            }

            // Same pass mirrored to the left of center.
            x = viewWidth / 2 - offsetX - i * tickSpacing * density;
            if (x > getPaddingLeft()) {
                if ((currentIndex - i) % displayScale == 0) {
                    float endY = y + 42 * density;
                    canvas.drawLine(x, y, x, endY, shortPaint);
                    // Java's remainder is 0 for negative multiples, so ticks below zero still draw
                    // as major, but labels stop below minIndex.
                    if (currentIndex - i >= minIndex) {
                        switch (displayScale) {
                            case 10:
                                canvas.drawText(String.valueOf((currentIndex - i) * unitMultiplier), x - currentValueWidthInChar * wheelValueWidth / 2.0f, getHeight() - wheelValueWidth - getPaddingBottom(), wheelValuePaint);
                                break;
                            case 2:
                                canvas.drawText(String.valueOf((currentIndex - i) * unitMultiplier / 2), labelOffset(currentIndex - i, x, wheelValueWidth), getHeight() - wheelValueWidth - getPaddingBottom(), wheelValuePaint);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    float tmp = y + 21 * density;
                    canvas.drawLine(x, y, x, tmp, longPaint);
                }
            }
            j += 2 * tickSpacing * density;
            i++;
        }
        canvas.restore();
    }

    /**
     * Vertical counterpart of drawTicksH: ticks run along y from a line at horizontal center, and
     * labels sit in a column at the right edge.
     */
    private void drawTicksV(Canvas canvas) {
        canvas.save();
        Paint shortPaint = new Paint();
        shortPaint.setStrokeWidth(8);
        shortPaint.setColor(0xFFCCCCCC);
        Paint longPaint = new Paint();
        longPaint.setStrokeWidth(8);
        longPaint.setColor(0x80CCCCCC);
        TextPaint wheelValuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        wheelValuePaint.setTextSize(18 * density);
        wheelValuePaint.setColor(0xFFAEAEAE);

        int endDistance = viewHeight;
        int tickAlpha = longPaint.getAlpha();
        float x = getPaddingLeft() + viewWidth / 2;
        float wheelValueHeight = Layout.getDesiredWidth("0", wheelValuePaint);
        // Reserves a label column sized for maxIndex. A 3-digit maximum puts labels four digit
        // widths left of the right padding edge.
        int maxValueWidthInChar = String.valueOf(maxIndex * unitMultiplier).length();
        //draw the ticks below and above the center
        int i = 0;
        int j = 0;
        while (j <= viewHeight) {
            float y = viewHeight / 2 - offsetY + i * tickSpacing * density;

            //fade ticks of the ruler to enhance the visual effect of the outline
            if (j > 3 * endDistance / 5) {
                int distanceToTheEnd = endDistance * 2 / 5;
                int tickDarkAlpha = (int) ((1.0f - (float) (j - 3 * endDistance / 5) / distanceToTheEnd) * tickAlpha);
                longPaint.setAlpha(tickDarkAlpha);
                shortPaint.setAlpha(tickDarkAlpha);
            }
            if (y + getPaddingBottom() < viewHeight) {
                if ((currentIndex + i) % displayScale == 0) {
                    float endX = x + 42 * density;
                    canvas.drawLine(x, y, endX, y, shortPaint);
                    if (currentIndex + i <= maxIndex) {
                        switch (displayScale) {
                            case 10:
                                canvas.drawText(String.valueOf((currentIndex + i) * unitMultiplier), viewWidth - getPaddingRight() - maxValueWidthInChar * wheelValueHeight - wheelValueHeight, y + wheelValueHeight / 2.0f, wheelValuePaint);
                                break;
                            case 2:
                                canvas.drawText(String.valueOf((currentIndex + i) * unitMultiplier / 2), viewWidth - getPaddingRight() - maxValueWidthInChar * wheelValueHeight - wheelValueHeight, y + wheelValueHeight / 2.0f, wheelValuePaint);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    float tmp = x + 21 * density;
                    canvas.drawLine(x, y, tmp, y, longPaint);
                }
            }

            y = viewHeight / 2 - offsetY - i * tickSpacing * density;
            if (y > getPaddingTop()) {
                if ((currentIndex - i) % displayScale == 0) {
                    float endX = x + 42 * density;
                    canvas.drawLine(x, y, endX, y, shortPaint);
                    if (currentIndex - i >= minIndex) {
                        switch (displayScale) {
                            case 10:
                                canvas.drawText(String.valueOf((currentIndex - i) * unitMultiplier), viewWidth - getPaddingRight() - maxValueWidthInChar * wheelValueHeight - wheelValueHeight, y + wheelValueHeight / 2.0f, wheelValuePaint);
                                break;
                            case 2:
                                canvas.drawText(String.valueOf((currentIndex - i) * unitMultiplier / 2), viewWidth - getPaddingRight() - maxValueWidthInChar * wheelValueHeight - wheelValueHeight, y + wheelValueHeight / 2.0f, wheelValuePaint);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    float tmp = x + 21 * density;
                    canvas.drawLine(x, y, tmp, y, longPaint);
                }
            }
            j += 2 * tickSpacing * density;
            i++;
        }
        canvas.restore();
    }

    // shifts a label left by one character width, or by two for values of 20 and above
    private float labelOffset(int value, float x, float width) {
        // Returns x minus half a digit width for values under 20, else x minus a full width. With
        // width 10 that is x-5 or x-10. The value is the index, not the halved label.
        if (value < 20) {
            return x - 1.0f * width / 2.0f;
        } else {
            return x - width * 2.0f / 2.0f;
        }
    }

    @SuppressLint({"Recycle", "ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The tracker is obtained once and fed every event, so velocity reflects the whole
        // gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running fling, so computeScroll cannot keep moving the index under the
                // new drag.
                scroller.forceFinished(true);
                lastX = x;
                // Clears the sub-step offset so a new drag starts from a whole index.
                offsetX = 0;
                lastY = y;
                offsetY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // The sign is reversed: moving the finger left or up increases the offset and the
                // index. Both axes accumulate, but applyScrollDelta reads only the active one.
                offsetX += lastX - x;
                offsetY += lastY - y;
                applyScrollDelta();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snap resets lastX/lastY to 0, which matches the fling's start position of 0.
                // This path returns before the positions below are updated.
                snapToStep();
                startFling(event);
                return consumed;
            default:
                break;
        }
        // Recording the position here makes the next MOVE add only its own displacement.
        lastX = x;
        lastY = y;
        return true;
    }

    private void startFling(MotionEvent event) {
        // Velocity is in pixels per second. Only the active axis is used, and only above the
        // system minimum fling speed.
        velocityTracker.computeCurrentVelocity(1000);
        if (orientation == ORIENTATION_HORIZONTAL) {
            float xVelocity = velocityTracker.getXVelocity();
            if (Math.abs(xVelocity) > minFlingVelocity) {
                // Starts at 0 with an unbounded range. A rightward finger gives a positive
                // velocity, growing currX and a negative offset, so the index falls just as in a
                // drag.
                scroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                Log.d("TuneWheel", "xVelocity:" + xVelocity);
            }
        } else if (orientation == ORIENTATION_VERTICAL) {
            float yVelocity = velocityTracker.getYVelocity();
            if (Math.abs(yVelocity) > minFlingVelocity) {
                scroller.fling(0, 0, 0, (int) yVelocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                Log.d("TuneWheel", "yVelocity:" + yVelocity);
            }
        }
    }

    private void applyScrollDelta() {
        if (this.orientation == ORIENTATION_HORIZONTAL) {
            // Truncates toward zero. With spacing 24px, offset 53 gives delta 2 and leaves 5px for
            // drawing; offset -30 gives -1 and leaves -6.
            int delta = (int) (offsetX / (tickSpacing * density));
            if (Math.abs(delta) > 0) {
                currentIndex += delta;
                offsetX -= delta * tickSpacing * density;
                // At or below 0 the index goes to minIndex, above max to maxIndex. The offset is
                // cleared and the fling stopped so the ruler rests at the bound.
                if (currentIndex <= 0 || currentIndex > maxIndex) {
                    currentIndex = currentIndex <= 0 ? minIndex : maxIndex;
                    this.offsetX = 0;
                    scroller.forceFinished(true);
                }
                this.notifyValueChanged();
            }
            // Invalidates even without a step so the sub-step offset is redrawn.
            postInvalidate();
        } else if (this.orientation == ORIENTATION_VERTICAL) {
            int delta = (int) (offsetY / (tickSpacing * density));
            if (Math.abs(delta) > 0) {
                currentIndex += delta;
                offsetY -= delta * tickSpacing * density;
                if (currentIndex <= 0 || currentIndex > maxIndex) {
                    currentIndex = currentIndex <= 0 ? minIndex : maxIndex;
                    this.offsetY = 0;
                    scroller.forceFinished(true);
                }
                this.notifyValueChanged();
            }
            postInvalidate();
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    private void snapToStep() {
        if (this.orientation == ORIENTATION_HORIZONTAL) {
            // Rounds the leftover offset to the nearest step; Math.round of the float quotient
            // returns an int.
            currentIndex += Math.round(offsetX / (tickSpacing * density));
            int tmp = currentIndex % chooseUnit;
            // Moves to the nearest multiple of chooseUnit. With chooseUnit 5, index 83 gives tmp 3
            // > 2, so the residual is -2 and the index becomes 85; index 82 becomes 80.
            int residual = tmp > chooseUnit / 2 ? tmp - chooseUnit : tmp;
            currentIndex = currentIndex - residual;
            currentIndex = currentIndex <= minIndex ? minIndex : currentIndex;
            currentIndex = currentIndex > maxIndex ? maxIndex : currentIndex;
            // Zeroing lastX lets a following fling, whose positions start at 0, measure its deltas
            // from the right origin.
            lastX = 0;
            offsetX = 0;
        } else if (this.orientation == ORIENTATION_VERTICAL) {
            currentIndex += Math.round(offsetY / (tickSpacing * density));
            int tmp = currentIndex % chooseUnit;
            int residual = tmp > chooseUnit / 2 ? tmp - chooseUnit : tmp;
            currentIndex = currentIndex - residual;
            currentIndex = currentIndex <= minIndex ? minIndex : currentIndex;
            currentIndex = currentIndex > maxIndex ? maxIndex : currentIndex;
            lastY = 0;
            offsetY = 0;
        }
        // Notifies even when the index did not change.
        notifyValueChanged();
        postInvalidate();
    }

    /**
     * For displayScale 10 the listener gets the raw index; for 2 it gets half, so 37 gives 18.5.
     * Other scales send nothing, and unitMultiplier is not applied.
     */
    private void notifyValueChanged() {
        if (valueChangeListener != null) {
            if (displayScale == 10) {
                valueChangeListener.onValueChanged(currentIndex);
            }
            if (displayScale == 2) {
                valueChangeListener.onValueChanged((float)currentIndex/2);
            }
        }
    }

    /**
     * The framework calls this while drawing. Each frame moves the offset by the Scroller's change
     * since lastX, and applyScrollDelta's postInvalidate asks for the next frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            if (orientation == ORIENTATION_HORIZONTAL) {
                // Once the Scroller reaches its final position the fling ends with a snap instead
                // of another delta. A force-finished Scroller makes computeScrollOffset false, so
                // nothing runs.
                if (scroller.getCurrX() == scroller.getFinalX()) {
                    snapToStep();
                } else {
                    int tmpX = scroller.getCurrX();
                    offsetX += lastX - tmpX;
                    applyScrollDelta();
                    lastX = tmpX;
                }
            } else if (orientation == ORIENTATION_VERTICAL) {
                if (scroller.getCurrY() == scroller.getFinalY()) {
                    snapToStep();
                } else {
                    int tmpY = scroller.getCurrY();
                    offsetY += lastY - tmpY;
                    applyScrollDelta();
                    lastY = tmpY;
                }
            }
        }
    }
}
