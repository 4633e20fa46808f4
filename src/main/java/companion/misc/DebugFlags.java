package companion.misc;

/**
 * Switches of the debug panel (DebugActivity); all off by default.
 */
public class DebugFlags {
    public static int logLevel = 1;
    public static boolean debugMode;
    public static boolean hotwordDebug;
    public static boolean offlineDebug;
    public static boolean onlineDebug;
    public static boolean silenceDebug;
    public static boolean testEnabled;
    public static boolean useTts;
    public static boolean saveOffline;
    public static boolean saveOnline;
    public static boolean useDialog;
    public static boolean backupServer;
    public static boolean devServer;
}
