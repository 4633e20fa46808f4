package companion.misc;

/**
 * Applies the debug panel's switches to the loggers.
 */
public class LogRefresher {

    public static void refresh() {
        Logger3.setDebug(DebugFlags.debugMode || DebugLogger.isEnabled());
    }
}
