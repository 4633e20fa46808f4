/*
 * Draws an analog watch face as an Android view. The layers are a dial image cropped to an oval
 * (or a plain filled circle), optional top and bottom text, battery and digital time, a date
 * string with sub-dials, then minute, hour and second hands drawn as drawables or icon-font
 * glyphs, and a final overlay. updateTime refreshes a Calendar into fractional hand values. It
 * runs on time broadcasts (registered only while attached), on start, on ambient changes and on
 * each tick. A one-second loop through TickHandler runs only while attached, not ambient, and with
 * a text second hand set. Setters store their value, set needsRedraw so onDraw recomputes drawable
 * bounds once, and invalidate.
 */
package com.torsazo.watch.apps.watchface.depthdiy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.torsazo.companion.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import companion.misc.LogManager2;

public class WatchDepthDiyView extends View {

    private Calendar                    calendar;
    private String                      timeZoneId;
    private boolean                     registered;
    private CharSequence                timeText;
    /**
     * DateFormat pattern for timeText; the default "dd" renders the day of month as two digits,
     * e.g. "07". It takes effect at the next updateTime.
     */
    private CharSequence                dateFormat = "dd";
    private boolean                     ambient;
    /**
     * Raised by updateTime, the setters and size changes; onDraw reads and clears it, and only
     * then resets drawable bounds, so bounds otherwise stay as last set.
     */
    private boolean                     needsRedraw;
    private Handler                     tickHandler;
    private boolean visible;
    private boolean showBattery;
    /**
     * Indexed by setBatteryImage, which maps any out-of-range index to 0.
     */
    private static final int[] batteryImageIds = {
            R.drawable.my_photo_battery_white,
            R.drawable.my_photo_battery_black,
    };

    /**
     * Fractional values so the hands sweep smoothly between whole units; dayOfWeek counts from
     * Monday as 0.
     */
    private float seconds;
    private float minutes;
    private float hours;
    private float dayOfWeek;
    private boolean showDayWeek;
    private Drawable backgroundDrawable;
    private Drawable batteryDrawable;
    private Drawable dialDrawable;
    private Drawable hourDrawable;
    private Drawable minuteDrawable;
    private Drawable secondDrawable;
    private Drawable fovDrawable;
    private Drawable subDialDrawable1;
    private Drawable subDialDrawable2;
    private Drawable subDialDrawable3;
    private Drawable dateBgDrawable;
    private Paint datePaint;
    private Paint timePaint;
    private Paint maskPaint;
    private Xfermode maskXfermode;
    private Bitmap maskBitmap;
    private Paint numberPaint;
    private Paint auxPaint;
    private Context context;
    /**
     * Fill colour of the plain circle drawn when there is neither a background nor a dial
     * drawable.
     */
    private int dialColor = Color.parseColor("#FF1a1a1a");
    private int hourColor = Color.parseColor("#FFFFFF");
    private int minuteColor = Color.parseColor("#FFFFFF");
    private int secondColor = Color.parseColor("#FFFFFF");
    private int topTextColor = Color.parseColor("#FFFFFF");
    private int bottomTextColor = Color.parseColor("#FFFFFF");

    private String hourStrHand;
    private String minuteStrHand;
    private String secondStrHand;
    private String topText;
    private String bottomText;

    /**
     * Fractions of the view width: dateOffsetX places the date text horizontally and dateOffsetY
     * places its baseline, with 0.5 for the latter meaning vertically centred.
     */
    private float dateOffsetX;
    private float dateOffsetY = 0F;
    private int dateColor = Color.parseColor("#2c2c2b");
    private int dateTextSize = 20;
    /**
     * Read from a dimension resource; baseHeight and timeTextSize copy it, so the view is square
     * by default and an icon-font glyph spans the whole dial.
     */
    private int dialWidth;
    private int baseHeight;
    private int timeTextSize;
    private Typeface iconTypeface;
    private Typeface dateTypeface;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so broadcasts are
     * delivered there.
     */
    private final Handler receiverHandler = new Handler();
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the timezone action rebuilds the calendar from its "time-zone" extra; every
            // registered action then refreshes the time and posts a redraw.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                setTimeZone(tz);
            }
            updateTime();
            postInvalidate();
            if (LogManager2.isEnabled()) {
                Log.d("WatchDepthDiyView", "WatchDepthDiyView:" + intent.getAction());
            }
        }
    };

    public WatchDepthDiyView(Context paramContext) {
        this(paramContext, null);
    }

    public WatchDepthDiyView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    /**
     * Loads both asset fonts, reads the dial size and creates the tick handler; initPaints also
     * builds the calendar, which updateTime needs before it is first called.
     */
    public WatchDepthDiyView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        this.context = paramContext;
        this.maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/icomoon.ttf");
        dateTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/date.ttf");
        showDayWeek = false;
        dialWidth = this.context.getResources().getDimensionPixelSize(R.dimen.diy_watch_view_width);
        baseHeight = dialWidth;
        timeTextSize = dialWidth;
        tickHandler = new TickHandler(this);
        initPaints();
    }

    private void setTimeZone(String paramString) {
        // A null id, as timeZoneId is by default, falls back to the device's default zone.
        if (paramString != null) {
            this.calendar = Calendar.getInstance(TimeZone.getTimeZone(paramString));
        } else {
            this.calendar = Calendar.getInstance();
        }
    }

    private void getClockThemeResource() {
        if (ambient) {

        }
    }

    /**
     * Example at 10:30:45: seconds 45, minutes 30 + 45/60 = 30.75, hours 10 + 30.75/60 = 10.5125;
     * dayOfWeek is 0 on Monday, 5 on Saturday and -1 on Sunday because Calendar.SUNDAY is 1.
     */
    private void updateTime() {
        long curTimeInMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(curTimeInMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        timeText = DateFormat.format(dateFormat, this.calendar);
        seconds = second;
        minutes = minute + second / 60f;
        hours = hour + minutes / 60f;
        needsRedraw = true;
        dayOfWeek = weekDay - Calendar.MONDAY;
    }

    /**
     * Ticking needs the view on screen, not in ambient mode, and attached with its receiver
     * registered.
     */
    private boolean shouldTick() {
        return (!ambient && visible && registered);
    }

    /**
     * Restarts the per-second loop only when a text second hand exists; the other hands are
     * refreshed by the minute broadcast.
     */
    private void refreshIfActive() {
        if (shouldTick()) {
            getClockThemeResource();
            updateTime();
            if (secondStrHand != null)
                tickHandler.sendEmptyMessage(0);
            postInvalidate();
            invalidate();
        }
    }

    private void cancelTickIfInactive() {
        // stop clears visible first, so this always removes any queued tick there.
        if (!shouldTick()) {
            tickHandler.removeMessages(0);
        }
    }

    public void stop() {
        visible = false;
        cancelTickIfInactive();
    }

    public void start() {
        visible = true;
        refreshIfActive();
    }

    /**
     * timePaint draws the icon-font glyph hands at dial size; numberPaint draws battery text and
     * the digital time, loading its own font from assets on each call.
     */
    public void initPaints() {
        getClockThemeResource();
        setTimeZone(timeZoneId);
        datePaint = new Paint();
        datePaint.setAntiAlias(true);
        datePaint.setColor(this.dateColor);
        datePaint.setTextSize(this.dateTextSize);
        datePaint.setTextAlign(Paint.Align.LEFT);
        datePaint.setTypeface(this.dateTypeface);
        datePaint.setFakeBoldText(true);

        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(this.timeTextSize);
        timePaint.setTypeface(this.iconTypeface);
        timePaint.setTextAlign(Paint.Align.LEFT);
        timePaint.setDither(true);
        auxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        auxPaint.setDither(true);
        numberPaint = new Paint();
        numberPaint.setAntiAlias(true);
        numberPaint.setTextSize(80f);
        final Typeface timeTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/mixolydiantitlingel.ttf");
        numberPaint.setTypeface(timeTypeface);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The registered flag prevents a double registration and tells onDetachedFromWindow
        // whether there is anything to unregister.
        if (!registered) {
            registered = true;
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            localIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            localIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            context.registerReceiver(this.timeChangeReceiver, localIntentFilter, null, this.receiverHandler);
        }
        // Rebuilding the calendar here picks up a zone change made while detached, before
        // updateTime reads it.
        setTimeZone(timeZoneId);
        if (secondStrHand != null)
            tickHandler.sendEmptyMessage(0);
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing queued tick messages matters because tick checks registered only when a message
        // runs.
        if (registered) {
            context.unregisterReceiver(timeChangeReceiver);
            registered = false;
            tickHandler.removeMessages(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The flag is consumed once per frame, so bounds set below stay valid for later frames
        // until something raises it again.
        boolean redraw = needsRedraw;
        if (redraw) {
            needsRedraw = false;
        }

        // backgroundDrawable takes precedence over dialDrawable when both are set.
        Drawable backDrawable = backgroundDrawable == null ? dialDrawable : backgroundDrawable;
        if (backDrawable != null) {
            if (maskPaint == null) {
                maskPaint = new Paint();
                maskPaint.setFilterBitmap(false);
                maskPaint.setXfermode(maskXfermode);
            }
            // An offscreen layer confines the DST_IN mask to the dial: after the mask is drawn,
            // only dial pixels under its opaque oval remain when the layer is restored.
            int layer = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            backDrawable.setBounds(0, 0, getWidth(), getHeight());
            backDrawable.draw(canvas);
            // The mask is built at the current size and reused. A size change rebuilds it.
            if (maskBitmap == null || maskBitmap.isRecycled()
                    || maskBitmap.getWidth() != getWidth() || maskBitmap.getHeight() != getHeight()) {
                maskBitmap = createMask();
            }
            canvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
            canvas.restoreToCount(layer);
        } else {
            timePaint.setColor(dialColor);
            // Fallback dial sized from dialWidth rather than the measured view size.
            canvas.drawCircle(dialWidth / 2, dialWidth / 2, dialWidth / 2, timePaint);
        }

        int w = getRight() - getLeft();
        int h = getBottom() - getTop();
        int centerX = w / 2;
        int centerY = h / 2;

        boolean needsRestore = false;
        // For a non-square view the rest of the face is shifted up by half the size difference,
        // e.g. w 360, h 400 gives a 20 px upward shift; the matching restore is at the end of
        // onDraw.
        int diff = Math.abs(w - h);
        if (diff > 0) {
            needsRestore = true;
            canvas.save();
            canvas.translate(0, -diff / 2f);
        }

        Paint.FontMetrics fm = timePaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;
        // Baseline that centres a glyph vertically in the dial, e.g. dialWidth 360, top -300,
        // bottom 80: textHeight 380, offsetY = 360 + 10 - 80 = 290.
        float offsetY = this.dialWidth - (this.dialWidth - textHeight) / 2f - fm.bottom;
        // This branch draws only with no background drawable. Text and the battery need an hour
        // hand; without one, battery mode shows a digital time instead.
        if (backgroundDrawable == null) {
            if (hasHourHand()) {
                if (topText != null) {
                    String text = topText;
                    timePaint.setColor(topTextColor);
                    // The value "none" draws an empty string, so nothing visible appears.
                    if (!"none".equals(topText)) {
                        canvas.drawText(text, 0, offsetY, timePaint);
                    } else {
                        canvas.drawText("", 0, offsetY, timePaint);
                    }
                    canvas.save();
                }
                if (bottomText != null) {
                    String text = bottomText;
                    timePaint.setColor(bottomTextColor);
                    if (!"none".equals(bottomText)) {
                        canvas.drawText(text, 0, offsetY, timePaint);
                    } else {
                        canvas.drawText("", 0, offsetY, timePaint);
                    }
                    canvas.save();
                }

                if (showBattery) {
                    // Positions use a 360-unit design grid scaled to the canvas width, e.g. a 454
                    // px canvas gives scale 1.261, so the battery icon starts at (182, 315).
                    float scale = canvas.getWidth() / 360f;
                    final int x1 = (int) (145f * scale);
                    final int y1 = (int) (250f * scale);
                    if (this.batteryDrawable != null) {
                        final int widthPx = this.batteryDrawable.getIntrinsicWidth() / 2 + 145;
                        final int heightPx = this.batteryDrawable.getIntrinsicHeight() / 2 + 250;
                        this.batteryDrawable.setBounds(x1, y1, (int) (widthPx * scale), (int) (heightPx * scale));
                        this.batteryDrawable.draw(canvas);
                    }
                    numberPaint.setTextSize(20f * scale);
                    numberPaint.setTextAlign(Paint.Align.LEFT);
                    numberPaint.setColor(hourColor);
                    canvas.drawText("90%", 160f * scale, 265f * scale, numberPaint);
                }
            } else {
                if (showBattery) {
                    float scale = canvas.getWidth() / 360f;
                    numberPaint.setTextSize(80f * scale);
                    numberPaint.setColor(hourColor);
                    numberPaint.setTextAlign(Paint.Align.CENTER);
                    // Example: hours 14.5 and minutes 30.75 on a 12-hour device draw "02:30",
                    // centred horizontally at 188 grid units down.
                    canvas.drawText(formatHour(getContext(), (int) hours) + ":" + twoDigits((int) minutes),
                            canvas.getWidth() / 2, 188f * scale, numberPaint);

                    final int x1 = (int) (145f * scale);
                    final int y1 = (int) (270f * scale);
                    if (this.batteryDrawable != null) {
                        final int widthPx = this.batteryDrawable.getIntrinsicWidth() / 2 + 145;
                        final int heightPx = this.batteryDrawable.getIntrinsicHeight() / 2 + 270;
                        this.batteryDrawable.setBounds(x1, y1, (int) (widthPx * scale), (int) (heightPx * scale));
                        this.batteryDrawable.draw(canvas);
                    }
                    numberPaint.setTextSize(20f * scale);
                    numberPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("90%", 160f * scale, 285f * scale, numberPaint);
                }
            }
        }
        if (showDayWeek) {
            Drawable drawable = dateBgDrawable;
            if (drawable != null) {
                // Each image layer below is scaled uniformly about the centre to fit the view,
                // using min(w/w1, h/h1), and is bounded at its intrinsic size around the centre.
                int w1 = drawable.getIntrinsicWidth();
                int h1 = drawable.getIntrinsicHeight();
                float sx = w / (float) w1;
                float sy = h / (float) h1;
                float scale = Math.min(sx, sy);
                canvas.save();
                canvas.scale(scale, scale, centerX, centerY);
                if (redraw) {
                    drawable.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);

                }
                drawable.draw(canvas);
                canvas.restore();
            }
            // draw date
            float x = (int) (w * dateOffsetY - dateTextSize);
            // With a vertical offset of exactly 0.5, the baseline is instead centred with the date
            // font's metrics, as offsetY is for the glyphs.
            if (dateOffsetY == 0.5F) {
                Paint.FontMetrics fm1 = datePaint.getFontMetrics();
                float textHeight1 = fm1.bottom - fm1.top;
                x = this.dialWidth - (this.dialWidth - textHeight1) / 2f - fm1.bottom;
            }
            float y = (int) (w * dateOffsetX - dateTextSize);
            datePaint.setColor(dateColor);
            datePaint.setTextSize(dateTextSize);
            // Uppercased with the English locale, so results do not vary with the device language.
            canvas.drawText(timeText.toString().toUpperCase(Locale.ENGLISH), y, x, datePaint);

            // sub dials
            if (subDialDrawable1 != null) {
                Drawable subDialDrawable1 = this.subDialDrawable1;
                int w1 = subDialDrawable1.getIntrinsicWidth();
                int h1 = subDialDrawable1.getIntrinsicHeight();
                float sx = w / (float) w1;
                float sy = h / (float) h1;
                float scale = Math.min(sx, sy);
                canvas.save();
                canvas.scale(scale, scale, centerX, centerY);
                if (redraw) {
                    subDialDrawable1.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
                }
                subDialDrawable1.draw(canvas);
                canvas.restore();
            }

            if (subDialDrawable2 != null) {
                Drawable subDialDrawable2 = this.subDialDrawable2;

                int w1 = subDialDrawable2.getIntrinsicWidth();
                int h1 = subDialDrawable2.getIntrinsicHeight();
                float sx = w / (float) w1;
                float sy = h / (float) h1;
                float scale = Math.min(sx, sy);
                canvas.save();
                canvas.scale(scale, scale, centerX, centerY);
                if (redraw) {
                    subDialDrawable2.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
                }
                subDialDrawable2.draw(canvas);
                canvas.restore();
            }

            if (subDialDrawable3 != null) {
                canvas.save();
                // The weekday disc moves down by 40% of centerY, turns 1/7 of a circle per day
                // (Wednesday, value 2, is about 102.9 degrees) and shrinks to 30%.
                canvas.translate(0, (int) (centerY * 0.4));
                canvas.rotate(360f * dayOfWeek / 7f, centerX, centerY);

                Drawable subDialDrawable3 = this.subDialDrawable3;
                int w1 = subDialDrawable3.getIntrinsicWidth();
                int h1 = subDialDrawable3.getIntrinsicHeight();

                canvas.scale(0.3f, 0.3f, centerX, centerY);

                if (redraw) {
                    subDialDrawable3.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
                }

                subDialDrawable3.draw(canvas);
                canvas.restore();
            }
        }

        canvas.save();
        // Six degrees per minute, e.g. 30.75 minutes rotates 184.5 degrees; a glyph hand is drawn
        // unrotated and relies on this canvas rotation.
        canvas.rotate(360 * minutes / 60, centerX, centerY);
        if (minuteDrawable != null) {
            Drawable minuteDrawable = this.minuteDrawable;
            int w1 = minuteDrawable.getIntrinsicWidth();
            int h1 = minuteDrawable.getIntrinsicHeight();
            float sx = w / (float) w1;
            float sy = h / (float) h1;
            float scale = Math.min(sx, sy);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            if (redraw) {
                minuteDrawable.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
            }
            minuteDrawable.draw(canvas);
            canvas.restore();
        } else if (!isEmptyText(minuteStrHand)) {
            String text = minuteStrHand;
            timePaint.setColor(minuteColor);
            canvas.drawText(text, 0, offsetY, timePaint);
        }
        canvas.restore();

        canvas.save();
        // 24-hour values still land correctly because rotation wraps, e.g. 14.5 gives 435 degrees,
        // the same as 75.
        canvas.rotate(360 * hours / 12, centerX, centerY);
        if (hourDrawable != null) {
            Drawable hourDrawable = this.hourDrawable;
            int w1 = hourDrawable.getIntrinsicWidth();
            int h1 = hourDrawable.getIntrinsicHeight();
            float sx = w / (float) w1;
            float sy = h / (float) h1;
            float scale = Math.min(sx, sy);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            if (redraw) {
                hourDrawable.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
            }
            hourDrawable.draw(canvas);
            canvas.restore();
        } else if (!isEmptyText(hourStrHand)) {
            String text = hourStrHand;
            timePaint.setColor(hourColor);
            canvas.drawText(text, 0, offsetY, timePaint);
        }
        canvas.restore();

        // The second hand is hidden entirely in ambient mode.
        if (!ambient) {
            canvas.save();
            canvas.rotate(360 * seconds / 60, centerX, centerY);
            if (secondDrawable != null) {
                Drawable secondDrawable = this.secondDrawable;
                int w1 = secondDrawable.getIntrinsicWidth();
                int h1 = secondDrawable.getIntrinsicHeight();
                float sx = w / (float) w1;
                float sy = h / (float) h1;
                float scale = Math.min(sx, sy);
                canvas.save();
                canvas.scale(scale, scale, centerX, centerY);
                if (redraw) {
                    secondDrawable.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
                }
                secondDrawable.draw(canvas);
                canvas.restore();
            } else if (!isEmptyText(secondStrHand)) {
                String text = secondStrHand;
                timePaint.setColor(secondColor);
                canvas.drawText(text, 0, offsetY, timePaint);
            }
            canvas.restore();
        }

        // The overlay is drawn after all hands, so it sits on top of them.
        if (fovDrawable != null) {
            Drawable fovDrawable = this.fovDrawable;
            int w1 = fovDrawable.getIntrinsicWidth();
            int h1 = fovDrawable.getIntrinsicHeight();
            float sx = w / (float) w1;
            float sy = h / (float) h1;
            float scale = Math.min(sx, sy);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            if (redraw) {
                fovDrawable.setBounds(centerX - w1 / 2, centerY - h1 / 2, centerX + w1 / 2, centerY + h1 / 2);
            }
            fovDrawable.draw(canvas);
            canvas.restore();
        }
        if (needsRestore) {
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // The view never grows past dialWidth by baseHeight and shrinks uniformly, e.g. dialWidth
        // 400 with an exact 300 px width and unspecified height gives scale 0.75 and 300 x 300.
        float scaleX = modeW == MeasureSpec.UNSPECIFIED || w >= dialWidth ? 1F : w / (float) dialWidth;
        float scaleY = modeH == MeasureSpec.UNSPECIFIED || h >= baseHeight ? 1F : h / (float) baseHeight;
        float scaleFactor = Math.min(scaleX, scaleY);
        w = (int) (dialWidth * scaleFactor);
        h = (int) (baseHeight * scaleFactor);
        int widthMeasureSpec2 = resolveSizeAndState(w, widthMeasureSpec, 0);
        int heightMeasureSpec2 = resolveSizeAndState(h, heightMeasureSpec, 0);
        setMeasuredDimension(widthMeasureSpec2, heightMeasureSpec2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // New dimensions change centerX and centerY, so drawable bounds must be recomputed on the
        // next draw.
        this.needsRedraw = true;
    }

    public void setAmbient(boolean ambient) {
        this.ambient = ambient;
        getClockThemeResource();
        updateTime();
        postInvalidate();
        // Leaving ambient restarts the loop; removing first keeps a single message chain, so ticks
        // do not double up.
        if (this.registered && !ambient && secondStrHand != null) {
            tickHandler.removeMessages(0);
            tickHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Reschedules itself every 1000 ms and stops on its own once the view is detached or ambient,
     * or the text second hand is cleared; visibility is not checked here.
     */
    public void tick() {
        if (this.registered && !ambient && secondStrHand != null) {
            updateTime();
            invalidate();
            tickHandler.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    public void setSecondColor(int color) {
        this.secondColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setHourColor(int color) {
        this.hourColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteColor(int color) {
        this.minuteColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setBatteryImage(int which) {
        // Example: which = 5 or -1 both select index 0.
        if (which < 0 || which > batteryImageIds.length - 1) {
            which = 0;
        }
        int resId = batteryImageIds[which];
        this.batteryDrawable = context.getResources().getDrawable(resId);
    }

    public void setTopText(String text, int color) {
        topText = text;
        // A colour of 0 keeps the previous colour, so fully transparent black cannot be set
        // through this method.
        if (color != 0) {
            this.topTextColor = color;
        }
        needsRedraw = true;
        invalidate();
    }

    public void setBottomText(String text, int color) {
        bottomText = text;
        if (color != 0) {
            this.bottomTextColor = color;
        }
        needsRedraw = true;
        invalidate();
    }

    public void setDialDrawable(Drawable drawable) {
        this.dialDrawable = drawable;
        // Clears backgroundDrawable, which would otherwise take precedence in onDraw.
        this.backgroundDrawable = null;
        needsRedraw = true;
        invalidate();
    }

    public void setHourDrawable(Drawable drawable) {
        this.hourDrawable = drawable;
        // Clearing the text hand makes the drawable the only hour hand; onDraw would prefer the
        // drawable anyway.
        this.hourStrHand = null;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteDrawable(Drawable drawable) {
        this.minuteDrawable = drawable;
        this.minuteStrHand = null;
        needsRedraw = true;
        invalidate();
    }

    public void setFovDrawable(Drawable drawable) {
        this.fovDrawable = drawable;
        needsRedraw = true;
        invalidate();
    }

    /**
     * Unlike the hour and minute setters, this keeps secondStrHand, so the tick loop continues if
     * text was set; onDraw draws the drawable in preference.
     */
    public void setSecondHand(Drawable drawable) {
        this.secondDrawable = drawable;
        needsRedraw = true;
        invalidate();
    }

    public void setSecondStrHand(String secondStrHand) {
        this.secondStrHand = secondStrHand;
        needsRedraw = true;
        invalidate();
        // A null value lets the running loop end at its next tick; a non-null one restarts it as a
        // single message chain.
        if (this.registered && !ambient && secondStrHand != null) {
            tickHandler.removeMessages(0);
            tickHandler.sendEmptyMessage(0);
        }
    }

    public void setHourStrHand(String hourStrHand) {
        this.hourStrHand = hourStrHand;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteStrHand(String minuteStrHand) {
        this.minuteStrHand = minuteStrHand;
        needsRedraw = true;
        invalidate();
    }

    public void setDateBgHand(Drawable dateBgHand) {
        this.dateBgDrawable = dateBgHand;
        needsRedraw = true;
        invalidate();
    }

    public void setSubDialDrawables(int subDrawable1, int subDrawable2, int subDrawable3) {
        // A resource id of 0 removes that sub-dial; any other id is loaded through Resources.
        if (subDrawable1 == 0) {
            this.subDialDrawable1 = null;
        } else {
            this.subDialDrawable1 = getResources().getDrawable(subDrawable1);
        }
        if (subDrawable2 == 0) {
            this.subDialDrawable2 = null;
        } else {
            this.subDialDrawable2 = getResources().getDrawable(subDrawable2);
        }
        if (subDrawable3 == 0) {
            this.subDialDrawable3 = null;
        } else {
            this.subDialDrawable3 = getResources().getDrawable(subDrawable3);
        }
        needsRedraw = true;
        invalidate();
    }

    public void setShowDayWeek(boolean show) {
        this.showDayWeek = show;
        invalidate();
    }

    public void setShowBattery(boolean show) {
        this.showBattery = show;
        invalidate();
    }

    /**
     * location[0] becomes the horizontal fraction and location[1] the vertical one, so the array
     * needs at least two elements; the new format appears after the next updateTime.
     */
    public void setDateStyle(int color, int textSize, float[] location, String format) {
        this.dateColor = color;
        this.dateTextSize = textSize;
        this.dateFormat = format;
        float x = location[0];
        float y = location[1];
        this.dateOffsetX = x;
        this.dateOffsetY = y;
    }

    /**
     * The string "none" counts as empty, as do null and "".
     */
    private boolean isEmptyText(final String str) {
        return TextUtils.isEmpty(str) || "none".equals(str);
    }

    private boolean hasHourHand() {
        return !isEmptyText(hourStrHand) || hourDrawable != null;
    }

    public static String twoDigits(int n) {
        // Pads to two digits, e.g. 7 gives "07" and 23 gives "23".
        return (n < 10) ? "0" + n : String.valueOf(n);
    }

    public static String formatHour(Context context, int hour) {
        // In 12-hour mode only hours above 12 are reduced, so 0 stays "00", 12 stays "12" and 13
        // becomes "01".
        if (!DateFormat.is24HourFormat(context) && hour > 12) {
            hour = hour - 12;
        }
        return twoDigits(hour);
    }

    static class TickHandler extends Handler {

        /**
         * The weak reference keeps queued tick messages from holding the view in memory; a cleared
         * reference just drops the message.
         */
        WeakReference<WatchDepthDiyView> viewRef;

        TickHandler(WatchDepthDiyView view) {
            viewRef = new WeakReference<WatchDepthDiyView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchDepthDiyView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case 0:
                        view.tick();
                        break;
                }
            }
            super.handleMessage(msg);
        }

    }

    /**
     * An opaque black oval filling the current view size; under DST_IN it keeps the dial inside
     * the oval and clears the corners.
     */
    private Bitmap createMask() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int w = getWidth();
        int h = getHeight();
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        paint.setColor(Color.BLACK);
        final RectF rect = new RectF(0, 0, w, h);
        maskCanvas.drawOval(rect, paint);
        return mask;
    }
}
