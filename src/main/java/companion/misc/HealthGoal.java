package companion.misc;

/**
 * The daily goals the health detail screen measures against: steps, and active hours (counts).
 */
public class HealthGoal {
    public int steps;
    public int counts;
}
