package companion.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats a wall-clock time for the log. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
    }
}
