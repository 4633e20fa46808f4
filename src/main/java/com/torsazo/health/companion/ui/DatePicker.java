package com.torsazo.health.companion.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A horizontal wheel of strings: the chosen one in the middle, its neighbours to both sides. A drag
 * turns the wheel, a tap on a neighbour turns to it. Listeners hear the scroll state (0 = idle) and
 * each change of the value; setValue itself tells no one.
 */
public class DatePicker extends View {
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;

    public interface OnScrollListener {
        void onScrollStateChange(DatePicker picker, int state);
    }

    public interface OnValueChangeListener {
        void onValueChange(DatePicker picker, int oldVal, int newVal);
    }

    public interface OnDateScrollListener {
        void onDateScrolled(DatePicker picker, int state);
    }

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker picker, int oldVal, int newVal);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private String[] displayedValues = new String[0];
    private int minValue;
    private int maxValue;
    private int value;
    private boolean wrapSelectorWheel = true;
    private int visibleCount = 5;
    /** How far the wheel is turned away from value, in px; positive shows earlier values. */
    private float offset;
    private int scrollState = SCROLL_STATE_IDLE;
    private float downX;
    private float lastX;
    private boolean dragging;
    private ValueAnimator animator;
    private OnScrollListener scrollListener;
    private OnDateScrollListener dateScrollListener;
    private OnValueChangeListener valueListener;
    private OnDateChangedListener dateListener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnScrollListener(OnDateScrollListener listener) {
        dateScrollListener = listener;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnValueChangedListener(OnDateChangedListener listener) {
        dateListener = listener;
    }

    public void setDisplayedValues(String[] values) {
        displayedValues = values == null ? new String[0] : values;
        invalidate();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
        }
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (value > maxValue) {
            value = maxValue;
        }
        invalidate();
    }

    /** Shows value without telling the listeners. */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        offset = 0;
        invalidate();
    }

    public void setWrapSelectorWheel(boolean wrap) {
        wrapSelectorWheel = wrap;
        invalidate();
    }

    /** How many values are visible at once (the middle one is the chosen one). */
    public void setIndecseNumber(int count) {
        visibleCount = Math.max(1, count);
        invalidate();
    }

    /** Turns one step: to the next value when increment, else to the previous one. */
    public void changeValueByOne(boolean increment) {
        turnBy(increment ? 1 : -1);
    }

    /** Turns one step with the wheel's animation: forward when next, else back. */
    public void smoothScroll(boolean next) {
        turnBy(next ? 1 : -1);
    }

    /**
     * Changes the value by steps (wrapping when the wheel wraps, else stopping at the ends), tells
     * the listeners, and lets the labels glide into place.
     */
    private void turnBy(int steps) {
        int target = step(value, steps);
        if (target == value) {
            return;
        }
        float from = offset + (wrapSelectorWheel ? steps : target - value) * itemWidth();
        int old = value;
        value = target;
        offset = from;
        notifyValue(old, target);
        settle();
    }

    private int step(int from, int steps) {
        int to = from + steps;
        int count = maxValue - minValue + 1;
        if (wrapSelectorWheel && count > 0) {
            return minValue + ((to - minValue) % count + count) % count;
        }
        return Math.max(minValue, Math.min(maxValue, to));
    }

    private void settle() {
        if (animator != null) {
            animator.cancel();
        }
        if (offset == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            invalidate();
            return;
        }
        setScrollState(SCROLL_STATE_FLING);
        animator = ValueAnimator.ofFloat(offset, 0);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
                if (offset == 0) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        animator.start();
    }

    private float itemWidth() {
        return getWidth() > 0 ? getWidth() / (float) visibleCount : 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                downX = lastX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                }
                if (dragging) {
                    drag(event.getX() - lastX);
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    drag(event.getX() - lastX);
                    settle();
                } else {
                    // A tap on a neighbour turns the wheel to it.
                    int steps = Math.round((event.getX() - getWidth() / 2f) / itemWidth());
                    if (steps != 0) {
                        turnBy(steps);
                    } else {
                        settle();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the labels by dx; each time the middle passes half a label, the value changes. */
    private void drag(float dx) {
        offset += dx;
        float width = itemWidth();
        while (offset > width / 2 && step(value, -1) != value) {
            int old = value;
            value = step(value, -1);
            offset -= width;
            notifyValue(old, value);
        }
        while (offset < -width / 2 && step(value, 1) != value) {
            int old = value;
            value = step(value, 1);
            offset += width;
            notifyValue(old, value);
        }
        // At a closed end the wheel gives at most half a label.
        offset = Math.max(-width / 2, Math.min(width / 2, offset));
        invalidate();
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (scrollListener != null) {
            scrollListener.onScrollStateChange(this, state);
        }
        if (dateScrollListener != null) {
            dateScrollListener.onDateScrolled(this, state);
        }
    }

    private void notifyValue(int oldVal, int newVal) {
        if (valueListener != null) {
            valueListener.onValueChange(this, oldVal, newVal);
        }
        if (dateListener != null) {
            dateListener.onDateChanged(this, oldVal, newVal);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxValue < minValue || displayedValues.length == 0) {
            return;
        }
        float width = itemWidth();
        float centerX = getWidth() / 2f + offset;
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        int half = visibleCount / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = value + i;
            if (wrapSelectorWheel) {
                index = step(value, i);
            } else if (index < minValue || index > maxValue) {
                continue;
            }
            int slot = index - minValue;
            if (slot < 0 || slot >= displayedValues.length) {
                continue;
            }
            float x = centerX + i * width;
            float distance = Math.min(1f, Math.abs(x - getWidth() / 2f) / (getWidth() / 2f + 1));
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            canvas.drawText(displayedValues[slot], x, baseline, paint);
        }
    }
}
