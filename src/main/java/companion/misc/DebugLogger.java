package companion.misc;

/**
 * Logger3 with its own switch, set from the debug panel, for extra diagnostics.
 */
public class DebugLogger extends Logger3 {
    private static volatile boolean sEnabled = false;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }
}
