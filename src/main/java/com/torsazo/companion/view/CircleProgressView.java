package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring in one color: an arc of progress (0 to 100); filled, a whole disc (done);
 * indeterminate, a quarter arc that turns while it spins.
 */
public class CircleProgressView extends View {
    private static final float SPIN_DEGREES_PER_FRAME = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private boolean indeterminate;
    private boolean fill;
    private boolean spinning;
    private float spinAngle;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Leaving the indeterminate state also stops the spin. */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (!indeterminate) {
            spinning = false;
        }
        invalidate();
    }

    public void setFill(boolean fill) {
        this.fill = fill;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    /** Spins while indeterminate; a determinate ring has nothing to spin. */
    public void startSpinning() {
        spinning = indeterminate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = fill ? 0f : paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        if (fill && !indeterminate) {
            canvas.drawOval(bounds, paint);
        } else if (indeterminate) {
            canvas.drawArc(bounds, spinAngle - 90f, 90f, fill, paint);
            if (spinning) {
                spinAngle = (spinAngle + SPIN_DEGREES_PER_FRAME) % 360f;
                postInvalidateOnAnimation();
            }
        } else {
            canvas.drawArc(bounds, -90f, progress * 3.6f, false, paint);
        }
    }
}
