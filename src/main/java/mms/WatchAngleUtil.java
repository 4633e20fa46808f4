package mms;

import android.text.format.Time;

/**
 * Hand angles of an analog face, in degrees clockwise from twelve o'clock.
 */
public class WatchAngleUtil {
    /**
     * The hour hand turns once in twelve hours and moves on with the minutes: 3:30 gives 105.
     */
    public static float getHourHandAngle(Time time) {
        return ((time.hour % 12) + time.minute / 60f) * 30f;
    }
}
