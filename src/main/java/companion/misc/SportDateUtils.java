package companion.misc;

import java.util.Calendar;
import java.util.Date;

/**
 * Day and month bounds in local time, in ms, for loading sport sessions of a period.
 */
public final class SportDateUtils {
    private SportDateUtils() {
    }

    /** First ms of the day of date. */
    public static long getStartTime(Date date) {
        return dayStart(date).getTimeInMillis();
    }

    /** Last ms of the day of date. */
    public static long getEndTime(Date date) {
        Calendar calendar = dayStart(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /** First ms of the month of date. */
    public static long startOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /** Last ms of the month of date. */
    public static long endOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /** Day of the month of date, from 1. */
    public static int dayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** The index the month calendar gives the day of date: its day of the month. */
    public static int toDayIndex(Date date) {
        return dayOfMonth(date);
    }

    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
