package mms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torsazo.companion.watchface.timezone.TimeZoneData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One zone on the three-zone face: a dot at (x, y), the city's name above it and the zone's
 * current time below. Coordinates and sizes are in the face's design units, 320 to the canvas
 * width (the context is the face's).
 */
public class TimeZoneMarker {
    private static final float DESIGN_WIDTH = 320f;

    private final int x;
    private final int y;
    private final TimeZoneData zone;
    private final Paint paint;

    public TimeZoneMarker(Context context, int x, int y, TimeZoneData zone, Paint paint) {
        this.x = x;
        this.y = y;
        this.zone = zone;
        this.paint = paint;
    }

    public void draw(Canvas canvas) {
        float scale = canvas.getWidth() / DESIGN_WIDTH;
        float cx = x * scale;
        float cy = y * scale;
        canvas.drawCircle(cx, cy, 3 * scale, paint);
        paint.setTextSize(13 * scale);
        if (zone.displayName != null) {
            canvas.drawText(zone.displayName, cx, cy - 8 * scale, paint);
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zone.id));
        paint.setTextSize(20 * scale);
        canvas.drawText(TimeFormatUtils.twoDigits(now.get(Calendar.HOUR_OF_DAY)) + ":"
                + TimeFormatUtils.twoDigits(now.get(Calendar.MINUTE)), cx, cy + 24 * scale, paint);
    }
}
