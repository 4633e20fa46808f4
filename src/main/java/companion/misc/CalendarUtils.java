/*
 * Converts epoch seconds or milliseconds into Calendar values in the default time zone, then
 * truncates them to midnight, compares calendar days or rounds down to a half hour. The int-second
 * methods convert to milliseconds, build a Calendar with Calendar.getInstance() and pass it to the
 * Calendar-based helpers, which change and return the instance they receive.
 */
package companion.misc;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CalendarUtils {

    public static final long secondsPerDay = TimeUnit.DAYS.toSeconds(1);

    public static int getStartOfDaySeconds(int time) {
        Calendar calendar = getStartOfDay(TimeUnit.SECONDS.toMillis(time));
        // The result is cast back to int seconds, matching the int input.
        return (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    }

    public static boolean isSameDay(int timestamp1, int timestamp2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(TimeUnit.SECONDS.toMillis(timestamp1));
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(TimeUnit.SECONDS.toMillis(timestamp2));
        return isSameCalendarDay(cal1, cal2);
    }

    private static boolean isSameCalendarDay(Calendar cal1, Calendar cal2) {
        // Both day-of-year and year must match, so Dec 31 and Jan 1 count as different days.
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public static Calendar getStartOfDay(long millis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(millis);
        return truncateToDay(instance);
    }

    /**
     * Changes and returns the calendar passed in rather than a new one.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar roundToHalfHour(long millis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(millis);
        return roundCalendarToHalfHour(instance);
    }

    public static Calendar roundCalendarToHalfHour(Calendar calendar) {
        // Rounds down, not to the nearest half hour: 10:29 becomes 10:00 and 10:45 becomes 10:30.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

}
