/*
 * Hands out values that start at initialValue and grow by stepSize on each next() call, capped at
 * maxValue; reset() starts the sequence over.
 */
package companion.misc;

public class StepCounter {

    private final int initialValue;
    private final int stepSize;
    private final int maxValue;

    private int currentValue;

    public StepCounter(int initialValue, int stepSize, int maxValue) {
        this.initialValue = initialValue;
        this.stepSize = stepSize;
        this.maxValue = maxValue;

        currentValue = initialValue;
    }

    /**
     * Returns the current value, then advances it: (1000, 1000, 3000) yields 1000, 2000, 3000,
     * 3000.
     */
    public synchronized int next() {
        int result = Math.min(currentValue, maxValue);
        currentValue = Math.min(currentValue + stepSize, maxValue);
        return result;
    }

    public synchronized void reset() {
        currentValue = initialValue;
    }

}
