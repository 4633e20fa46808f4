package companion.misc;

public class TimeConverter {

    /**
     * For example, 0 gives 0, 60 gives 1 and 61 gives 2.
     */
    public static int secondsToCeilMinutes(int seconds) {
        final int secondsPerMinute = 60;
        // (n + d - 1) / d computes the ceiling of n / d.
        return (seconds + secondsPerMinute - 1) / secondsPerMinute;
    }

}
