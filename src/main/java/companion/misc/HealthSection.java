/*
 * Holds one time slot's step and exercise counts; toString gives lines such as "100: {step: 30,
 * exercise 2}".
 */
package companion.misc;

import java.util.Locale;

public class HealthSection {
    public int time;
    public int steps;
    public int exercise;

    @Override
    public String toString() {
        return String.format(Locale.US, "%d: {step: %d, exercise %d}", time, steps, exercise);
    }
}
