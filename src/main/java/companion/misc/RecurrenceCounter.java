package companion.misc;

import com.torsazo.ticwear.apps.calendar.EventRecurrence;

import java.util.Calendar;

/**
 * Counts the occurrences a parsed rule still yields after now, one per period of FREQ and
 * INTERVAL from the rule's DTSTART. The provider's RRULE column holds no start: such a rule is
 * taken to start now, so none of its occurrences has passed yet.
 */
public class RecurrenceCounter {
    private static final int[] FIELDS = {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
            Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    /** The occurrences left, up to COUNT; Integer.MAX_VALUE for a rule without COUNT. */
    public static int countOccurrences(EventRecurrence recurrence) {
        if (recurrence.count <= 0) {
            return Integer.MAX_VALUE;
        }
        long now = System.currentTimeMillis();
        if (recurrence.start <= 0) {
            return recurrence.count;
        }
        int field = FIELDS[EventRecurrence.FREQS.indexOf(recurrence.freq)];
        Calendar occurrence = Calendar.getInstance(recurrence.startZone);
        int left = 0;
        for (int i = 0; i < recurrence.count; i++) {
            occurrence.setTimeInMillis(recurrence.start);
            occurrence.add(field, i * recurrence.interval);
            if (occurrence.getTimeInMillis() > now) {
                left++;
            }
        }
        return left;
    }
}
