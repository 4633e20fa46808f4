package companion.misc;

/**
 * A day's distance (m) and calories, as the watch last reported them.
 */
public class DaySummary {
    public int distance;
    public int calories;
}
