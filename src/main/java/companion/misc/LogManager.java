package companion.misc;

import android.content.Context;

/**
 * Registers the app's log files at start and clears them once feedback no longer needs them.
 */
public class LogManager {
    private static LogManager sInstance;
    private static boolean sInitialized;

    private LogManager() {
    }

    public static synchronized LogManager getInstance() {
        if (sInstance == null) {
            sInstance = new LogManager();
        }
        return sInstance;
    }

    /**
     * Registers the log files once; the application calls it in the main process only.
     */
    public static synchronized void init(Context context) {
        if (!sInitialized) {
            sInitialized = true;
            LogManager2.initLogFile("main");
        }
    }

    /**
     * Deletes the files of every registered log series.
     */
    public void clear() {
        for (LogFile logFile : Logger3.getLogFiles()) {
            logFile.clear();
        }
    }
}
