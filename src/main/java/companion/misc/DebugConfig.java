package companion.misc;

/**
 * The developer-mode flag that the data-layer and HTTP code checks before verbose logging; the
 * three names are one value, set together.
 */
public class DebugConfig {
    public static volatile boolean enabled;
    public static volatile boolean DEBUG;
    public static volatile boolean ENABLED;

    public static void setDevelopMode(boolean developMode) {
        enabled = developMode;
        DEBUG = developMode;
        ENABLED = developMode;
    }
}
