package mms;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.torsazo.companion.watchface.timezone.TimeZoneData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One zone on the two-zone face's 24-hour ring: a dot where the zone's time stands on the ring
 * (midnight at the top) with the city's name and time beside it; the watch's own zone in red.
 * Design units are 320 to the face's width, the ring's radius 130 of them.
 */
public class TimeZoneItem {
    private static final float DESIGN_WIDTH = 320f;
    private static final float RING_RADIUS = 130f;
    private static final float TEXT_RADIUS = 100f;

    private final View face;
    private final TimeZoneData zone;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimeZoneItem(View face, TimeZoneData zone) {
        this.face = face;
        this.zone = zone;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(zone.isCurrent ? Color.parseColor("#cd0e0e") : Color.WHITE);
    }

    public void draw(Canvas canvas) {
        float scale = face.getWidth() / DESIGN_WIDTH;
        float centerX = face.getWidth() / 2f;
        float centerY = face.getHeight() / 2f;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zone.id));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        double angle = Math.toRadians((hour + minute / 60f) / 24f * 360f);
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        canvas.drawCircle(centerX + sin * RING_RADIUS * scale, centerY - cos * RING_RADIUS * scale,
                5 * scale, paint);
        float textX = centerX + sin * TEXT_RADIUS * scale;
        float textY = centerY - cos * TEXT_RADIUS * scale;
        paint.setTextSize(12 * scale);
        if (zone.displayName != null) {
            canvas.drawText(zone.displayName, textX, textY, paint);
        }
        canvas.drawText(TimeFormatUtils.twoDigits(hour) + ":" + TimeFormatUtils.twoDigits(minute),
                textX, textY + 14 * scale, paint);
    }
}
