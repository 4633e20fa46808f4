package mms;

/**
 * Clock text helpers.
 */
public class TimeFormatUtils {
    /**
     * Two digits for a clock field: 7 gives "07", 12 gives "12".
     */
    public static String twoDigits(int n) {
        return (n < 10) ? "0" + n : String.valueOf(n);
    }
}
