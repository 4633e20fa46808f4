/*
 * Produces doubling retry delays from a one-second base, stopping at a maximum level, and reset
 * goes back to the starting level.
 */
package companion.misc;

public final class BackoffClock {
    private final int baseMs = 1000;
    private final int initialLevel;
    private final int maxLevel;
    private int level;

    public BackoffClock(int initialLevel, int maxLevel) {
        this.initialLevel = initialLevel;
        this.maxLevel = maxLevel;
        this.level = initialLevel;
    }

    public final int nextDelayMs() {
        // Delay is 1000 * 2^(level-1): from level 1, calls return 1000, 2000, 4000 ms, and with
        // maxLevel 3 every later call keeps returning 4000.
        int delay = baseMs * (1 << (level - 1));
        level = Math.min(maxLevel, level + 1);
        return delay;
    }

    public final void reset() {
        if (DebugConfig.ENABLED) {
            Logger.debug("CountClock", "reset");
        }
        this.level = initialLevel;
    }
}
