/*
 * Holds a distance and calorie reading at a time; toString prints calorie with one decimal, so
 * 12.34 shows as 12.3.
 */
package companion.misc;

import java.util.Locale;

public class HealthSummary {
    public int time;
    public int distance;
    public float calorie;

    @Override
    public String toString() {
        return String.format(Locale.US, "%d: {distance: %d, calorie %.1f}",
                time, distance, calorie);
    }

}
