/*
 * Draws a circular progress ring: a track, a gradient progress arc that starts at 3 o'clock and
 * sweeps clockwise, a glowing head with an end cap, and a marker (a dashed tick plus an optional
 * icon or text) at the 0° point. The constructor reads colors, stroke width and marker settings
 * from styled attributes and sets up the paints once. setPercent stores the target and precomputes
 * one interpolated color and sweep gradient per 100% lap. From the target percent, draw picks a
 * track-only, single-lap, first-lap or multi-lap routine. The caller drives the animation:
 * startAnimation, then updateAnimation before each redraw, because draw only reads
 * animatedPercent.
 */
package companion.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;

import com.torsazo.wear.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class HealthProgressDrawable extends Drawable {

    /**
     * Kept so setPercent can read the display width from resources when it rebuilds the lap
     * gradients.
     */
    private Context context;

    private SweepGradient arcGradient;
    private SweepGradient gradient;

    /**
     * Copy of the drawable bounds, used as the oval for every arc; strokes are centered on the
     * path, so half of strokeWidth lies outside it.
     */
    private RectF arcBounds = new RectF();

    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint endCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float strokeWidth;
    private float strokeAngle;
    /**
     * Added only to the head angle and set to 0 in the constructor, so the head and the end cap
     * are drawn at the same point.
     */
    private float arcOffset;
    private int startColor;
    private int endColor;
    private int currentColor;
    private int backgroundColor;
    private float capRadius;
    private float glowRadius;
    /**
     * Red, green and blue channels of startColor and endColor, without alpha, that setPercent
     * interpolates to get the lap colors.
     */
    private int[] startRgb;
    private int[] endRgb;
    /**
     * Entry i holds the RGB of lap i + 1; null until setPercent runs, and the first-lap and
     * multi-lap routines index it.
     */
    private List<int[]> segmentColors;
    private int prevColor;
    private int lastColor;
    /**
     * Entry 0 sweeps from startColor to the first lap's color, and entry i from lap i's color to
     * lap i + 1's; the multi-lap routine paints the previous lap with it as a full ring.
     */
    private List<SweepGradient> segmentGradients;

    /**
     * Values of the hpd_markerType attribute; any other value draws only the dashed tick.
     */
    private static final int MARKER_NONE = 0;
    private static final int MARKER_ICON = 1;
    private static final int MARKER_TEXT = 2;
    private int markerType = MARKER_NONE;
    private Drawable markerIcon;
    private String markerText;
    private Rect textBounds = new Rect();
    private int markerColorNormal;
    private int markerColorSelected;
    private float markerMargin;

    /**
     * While animating is true, animatedPercent replaces percent when drawing; setPercent resets it
     * to 0, and animStartTime holds wall-clock milliseconds.
     */
    private boolean animating = false;
    private float animatedPercent = 0;
    private float percent = 0;
    private long animStartTime;

    /**
     * Reads each attribute with a transparent or zero default; the progress shaders set here are
     * replaced before the progress arc is first drawn.
     */
    public HealthProgressDrawable(Context context, AttributeSet attrs, @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        this.context = context;

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ProgressDrawable, defStyleAttr, defStyleRes);
        strokeWidth = ta.getDimensionPixelSize(R.styleable.ProgressDrawable_hpd_strokeWidth, 0);
        markerType = ta.getInt(R.styleable.ProgressDrawable_hpd_markerType, MARKER_NONE);
        // A missing markerText becomes the empty string, so drawMarker always has a string to
        // measure.
        markerText = ta.hasValue(R.styleable.ProgressDrawable_hpd_markerText) ? ta
                .getText(R.styleable.ProgressDrawable_hpd_markerText).toString() : "";
        markerMargin = ta.getDimensionPixelOffset(R.styleable.ProgressDrawable_hpd_markerMargin, 0);
        startColor = ta.getColor(R.styleable.ProgressDrawable_hpd_startColor, 0x00000000);
        endColor = ta.getColor(R.styleable.ProgressDrawable_hpd_endColor, 0x00000000);
        currentColor = ta.getColor(R.styleable.ProgressDrawable_hpd_currentColor, 0x00000000);
        backgroundColor = ta.getColor(R.styleable.ProgressDrawable_hpd_backgroundColor, 0x00000000);
        markerColorNormal = ta.getColor(R.styleable.ProgressDrawable_hpd_markerColorNormal, 0x00000000);
        markerColorSelected = ta.getColor(R.styleable.ProgressDrawable_hpd_markerColorSelected, 0x00000000);
        markerIcon = ta.getDrawable(R.styleable.ProgressDrawable_hpd_markerIcon);

        ta.recycle();

        int height = context.getResources().getDisplayMetrics().widthPixels;
        arcOffset = 0;
        // Both derive from the stroke: a 20 px stroke gives a 10 px cap radius and a 4 px glow.
        capRadius = strokeWidth / 2;
        glowRadius = strokeWidth / 5;
        // Transparent, the attribute default, is replaced by opaque black for the head.
        currentColor = currentColor == 0x00000000 ? 0xFF000000 : currentColor;

        progressPaint.setShader(new SweepGradient(height/2, height/2, startColor, endColor));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(backgroundColor);

        endCapPaint.setStyle(Paint.Style.FILL);
        endCapPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setAntiAlias(true);

        accentPaint.setColor(endColor);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(strokeWidth);
        accentPaint.setAntiAlias(true);

        textPaint.setColor(markerColorNormal);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(this.context.getResources()
                .getDimensionPixelSize(R.dimen.health_detail_progress_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface
                .createFromAsset(this.context.getAssets(), "fonts/DIN-Regular.otf"));

        dashPaint.setColor(markerColorSelected);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern is on for dp2px of 5 and off for dp2px of 3, repeating from phase 0.
        float duration = DimensionUtils.dp2px(context, 5.0F);
        float gap = DimensionUtils.dp2px(context, 3.0F);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{duration, gap}, 0));
        dashPaint.setStrokeWidth(DimensionUtils.dp2px(context, 1.0F));

        startRgb = new int[]{Color.red(startColor), Color.green(startColor), Color.blue(startColor)};
        endRgb = new int[]{Color.red(endColor), Color.green(endColor), Color.blue(endColor)};

        gradient = new SweepGradient(height/2, height/2, startColor, endColor);
    }

    /**
     * Starts only if no animation is running, animatedPercent is still the 0 that setPercent
     * leaves, and the target is positive; returns whether an animation is running.
     */
    public boolean startAnimation() {
        if (!animating && (animatedPercent == 0) && (percent > 0)) {
            animating = true;
            animStartTime = System.currentTimeMillis();
        }
        return animating;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * draw does not call this, so the caller must call it before each redraw. It runs 2500 ms up
     * to 100% and proportionally longer above that: 250% runs 6250 ms.
     */
    public void updateAnimation() {
        long elapse = System.currentTimeMillis();
        // stretch the duration if the percent > 100
        int duration = 2500;
        if (percent > 100) {
            duration = (int) (duration * (percent / 100f));
        }
        if (elapse < animStartTime + duration) {
            float t = (float)(elapse - animStartTime) / duration;
            // Ease-out cubic: at half the time, t = 1 + (-0.5)^3 = 0.875, so 87.5% of the target
            // is already shown.
            t = 1 + ((t - 1) * (t - 1) * (t - 1));
            animatedPercent = t * percent;
        } else {
            // Once the time is up, animatedPercent keeps its last eased value, but draw goes back
            // to the full target because animating is false.
            animating = false;
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        arcBounds.set(bounds);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        float width = arcBounds.width();
        strokeAngle = (strokeWidth / (width / 2));
        strokeAngle = (float) Math.toDegrees(strokeAngle);

        // The local percent is the value drawn (the animated one while running); this.percent, the
        // target, picks the routine below.
        float percent = this.percent;
        if (animating) {
            percent = animatedPercent;
        }

        // Text and dash take the selected color from 95% of the drawn value, while the icon
        // switches only at 100% in drawMarker.
        if ((percent >= 95)) {
            textPaint.setColor(markerColorSelected);
            dashPaint.setColor(markerColorSelected);
        } else {
            textPaint.setColor(markerColorNormal);
            dashPaint.setColor(markerColorNormal);
        }

        // The target picks the routine. At 0 only the track is shown, and up to 100 the 345°
        // single-lap scale is used. Above 100 the first lap is drawn on a 360° scale until the
        // animated value passes 100, and then the multi-lap view takes over.
        if (this.percent == 0) {
            drawTrack(canvas);
        } else if (this.percent <= 100) {
            drawSingleLap(canvas, percent);
        } else {
            if (percent <= 100) {
                drawColoredLap(canvas, percent);
            } else {
                drawMultiLap(canvas, percent);
            }
        }

        drawMarker(canvas, percent);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        // unused
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // unused
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The tick is always drawn; the icon or text then sits above the right edge of arcBounds, the
     * 0° point where every arc starts.
     */
    private void drawMarker(Canvas canvas, float percent) {
        drawTick(canvas);
        if (markerType == MARKER_ICON) {
            // anchor point of the icon
            int cx = (int) (arcBounds.right);
            int cy = (int) (arcBounds.top + arcBounds.height() / 2);

            int color = percent < 100 ? markerColorNormal : markerColorSelected;

            Drawable drawable = markerIcon;
            int margin = (int) markerMargin;
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // SRC_ATOP keeps the icon's alpha shape and fills it with the chosen color.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // The bottom edge sits markerMargin above the vertical center: a 24×24 icon with
            // margin 8, cx 300 and cy 150 gets bounds 288, 118, 312, 142.
            drawable.setBounds(cx - w / 2, cy - h - margin, cx + w / 2, cy - margin);
            drawable.draw(canvas);
        } else if (markerType == MARKER_TEXT) {
            float x = arcBounds.right;
            textPaint.getTextBounds(markerText, 0, markerText.length(), textBounds);
            // ascent() is negative, so subtracting it moves the baseline down by the ascent; the
            // measured text height and the margin then lift it above the center. Center alignment
            // puts x at the middle of the text.
            float y = arcBounds.top + arcBounds.height() / 2
                    - textPaint.ascent() - textBounds.height() - markerMargin;
            canvas.drawText(markerText, x, y, textPaint);
        }
    }

    private void drawTick(Canvas canvas) {
        // A horizontal dashed segment one stroke long, centered on the right edge of arcBounds
        // where the ring crosses 0°.
        float x1 = arcBounds.right - strokeWidth / 2;
        float x2 = x1 + strokeWidth;
        // 2 / 2 is integer division, so the tick sits 1 px below the vertical center.
        float y = arcBounds.top + arcBounds.height() / 2 + 2 / 2;
        Path linePath = new Path();
        linePath.moveTo(x1, y);
        linePath.lineTo(x2, y);
        canvas.drawPath(linePath, dashPaint);
    }

    private void drawTrack(Canvas canvas) {
        // start at 0 degrees = 3 o'clock on a watch.
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
    }

    private void drawSingleLap(Canvas canvas, float percent) {
        float height = canvas.getWidth();
        float start = 0;
        // 100% maps to 345°, not 360°, so a full single lap ends 15° before the start; 50% sweeps
        // 172.5°.
        float sweep1 = 345f * (percent / 100f);
        float angle = sweep1;

        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);

        // head

        float x1 = getPointX(height, arcBounds.width(), arcOffset + start + angle);
        // Head: a circle in currentColor with a glowRadius shadow layer, placed at the arc's end
        // point.
        float y1 = getPointY(height, arcBounds.width(), arcOffset + start + angle);
        glowPaint.setColor(currentColor);
        glowPaint.setShadowLayer(glowRadius, 0, 0, currentColor);
        canvas.drawCircle(x1, y1, capRadius, glowPaint);

        // end cap
        float x2 = getPointX(height, arcBounds.width(), start + angle);
        // The end cap uses the same point and a radius of strokeWidth / 2, equal to capRadius, so
        // it covers the head's body and leaves only the glow showing around it.
        float y2 = getPointY(height, arcBounds.width(), start + angle);

        endCapPaint.setColor(endColor);
        canvas.drawCircle(x2, y2, strokeWidth / 2, endCapPaint);

        // Only for sweeps under 30°, where the caps sit near 0°: repaints the 30° just before 0°
        // with the track paint, covering any part of a cap that reaches back past 0°.
        if (angle < 30) {
            canvas.drawArc(arcBounds, 0, -30, false, trackPaint);
        }

        // paint the arc
        gradient = new SweepGradient(height / 2, height / 2, new int[]{startColor, endColor, endColor},
                new float[]{0, angle / 360f, 1f});
        // The gradient runs from startColor at 0° to endColor at the head and keeps endColor
        // beyond it; at 50% the middle stop is 172.5 / 360 ≈ 0.479.
        progressPaint.setShader(gradient);
        canvas.drawArc(arcBounds, start, sweep1, false, progressPaint);
    }

    /**
     * Same layout as the single lap but on a 360° scale, ending in the first lap's color instead
     * of endColor.
     */
    private void drawColoredLap(Canvas canvas, float percent) {
        float height = canvas.getWidth();

        float start = 0;

        float sweep = 360f * (percent / 100f);
        float angle = sweep;

        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);

        // head
        float x1 = getPointX(height, arcBounds.width(), arcOffset + start + angle);
        float y1 = getPointY(height, arcBounds.width(), arcOffset + start + angle);
        glowPaint.setColor(currentColor);
        glowPaint.setShadowLayer(glowRadius, 0, 0, currentColor);
        canvas.drawCircle(x1, y1, capRadius, glowPaint);

        // end cap
        lastColor = Color.rgb(segmentColors.get(0)[0], segmentColors.get(0)[1],
                segmentColors.get(0)[2]);
        float x2 = getPointX(height, arcBounds.width(), start + angle);
        float y2 = getPointY(height, arcBounds.width(), start + angle);

        endCapPaint.setColor(lastColor);
        canvas.drawCircle(x2, y2, strokeWidth / 2, endCapPaint);

        if (angle < 30) {
            canvas.drawArc(arcBounds, 0, -30, false, trackPaint);
        }

        // paint the arc
        arcGradient = new SweepGradient(height / 2, height / 2, new int[]{startColor, lastColor, lastColor},
                new float[]{0, angle / 360f, 1f});
        progressPaint.setShader(arcGradient);
        canvas.drawArc(arcBounds, start, sweep, false, progressPaint);
    }

    /**
     * Paints the previous lap as a full ring in its own gradient, then draws the current lap's
     * partial arc on top, going from the previous lap's color to the current one.
     */
    private void drawMultiLap(Canvas canvas, float percent) {
        float height = canvas.getWidth();

        // For 250%, currentPct is 0.5 and current is 3: the background is segmentGradients entry
        // 1, prevColor is lap 2's color, lastColor is lap 3's, and the arc sweeps 180°.
        float currentPct = (percent % 100f) / 100f;
        int current = (int) Math.ceil(percent / 100f);

        float start = 0;
        float sweep = 360f * currentPct;
        float angle = sweep;

        // paint backgrounds
        progressPaint.setShader(segmentGradients.get(current - 2));
        // Index current - 2 is at least 0 because this routine runs only above 100%; current - 1
        // stays inside the lists as long as the drawn value does not exceed the target passed to
        // setPercent.
        canvas.drawArc(arcBounds, 0, 360, false, progressPaint);

        // head
        float x1 = getPointX(height, arcBounds.width(), arcOffset + start + angle);
        float y1 = getPointY(height, arcBounds.width(), arcOffset + start + angle);
        glowPaint.setColor(currentColor);
        glowPaint.setShadowLayer(glowRadius, 0, 0, currentColor);
        canvas.drawCircle(x1, y1, capRadius, glowPaint);

        prevColor = Color.rgb(segmentColors.get(current - 2)[0], segmentColors.get(current - 2)[1],
                segmentColors.get(current - 2)[2]);
        lastColor = Color.rgb(segmentColors.get(current - 1)[0], segmentColors.get(current - 1)[1],
                segmentColors.get(current - 1)[2]);

        // end cap
        float x2 = getPointX(height, arcBounds.width(), start + angle);
        float y2 = getPointY(height, arcBounds.width(), start + angle);

        endCapPaint.setColor(lastColor);
        canvas.drawCircle(x2, y2, strokeWidth / 2, endCapPaint);

        // Here the repaint uses progressPaint, which still holds the background lap gradient, so
        // the ring is redrawn rather than the track.
        if (angle < 30) {
            canvas.drawArc(arcBounds, 0, -30, false, progressPaint);
        }

        // paint the arc
        arcGradient = new SweepGradient(height / 2, height / 2, new int[]{prevColor, lastColor, lastColor},
                new float[]{0, angle / 360f, 1f});
        progressPaint.setShader(arcGradient);
        canvas.drawArc(arcBounds, start, sweep, false, progressPaint);
    }

    /**
     * Stores the target, stops any animation and rebuilds the per-lap color and gradient lists
     * that the lap routines index.
     */
    public void setPercent(int percent) {
        this.percent = percent;

        // One entry per started lap: 250 gives 3, 100 gives 1, 0 gives none.
        int lapCount = (int) Math.ceil(this.percent / 100f);
        segmentColors = new ArrayList<>(lapCount);
        segmentGradients = new ArrayList<>(lapCount);

        animating = false;
        animatedPercent = 0;

        int height = this.context.getResources().getDisplayMetrics().widthPixels;
        // one color and gradient per lap, interpolated from the start to the end color
        for (int i = 1; i <= lapCount; i++) {
            // Linear interpolation, rounded up: red going from 0 to 255 over 2 laps gives 128 and
            // then 255, so the last lap always gets endColor's channels.
            float ratio = (float) i / lapCount;
            int red = (int) Math.ceil(startRgb[0] + ((endRgb[0] - startRgb[0]) * ratio));
            int green = (int) Math.ceil(startRgb[1] + ((endRgb[1] - startRgb[1]) * ratio));
            int blue = (int) Math.ceil(startRgb[2] + ((endRgb[2] - startRgb[2]) * ratio));
            segmentColors.add(i - 1, new int[]{red, green, blue});

            SweepGradient segmentGradient;
            // The first lap's gradient starts at startColor and each later one at the previous
            // lap's color, so consecutive rings join without a color jump.
            if (i == 1) {
                int cstartColor = Color.rgb(startRgb[0], startRgb[1], startRgb[2]);
                int cendColor = Color.rgb(red, green, blue);
                segmentGradient = new SweepGradient(height / 2, height / 2, cstartColor, cendColor);
                segmentGradients.add(i - 1, segmentGradient);
            } else {
                int cstartColor = Color.rgb(segmentColors.get(i - 2)[0], segmentColors.get(i - 2)[1],
                    segmentColors.get(i - 2)[2]);
                int cendColor = Color.rgb(red, green, blue);
                segmentGradient = new SweepGradient(height / 2, height / 2, cstartColor, cendColor);
                segmentGradients.add(i - 1, segmentGradient);
            }
        }
    }

    /**
     * Returns a point on the arc's centerline for an angle in degrees, which is scaled into the
     * radian value Math.cos takes, on a circle centered at half the canvas width. Because y grows
     * downward, 90° gives the bottom point, which matches drawArc's clockwise angles.
     */
    private float getPointX(float height, float diameter, float angle) {
        float radian = 0.01745328F * angle;
        return (float) (Math.cos(radian) * (diameter / 2) + height / 2);
    }

    private float getPointY(float height, float diameter, float angle) {
        float radian = 0.01745328F * angle;
        return (float) (Math.sin(radian) * (diameter / 2) + height / 2);
    }
}
