package companion.misc;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's static logger. Every line goes to logcat and to each log file registered through
 * addLogFile. Logger, Logger2, ChannelLog, DebugLogger and LogManager2 extend it and share its
 * state. With debug off, lines below INFO are dropped.
 */
public class Logger3 {
    private static final List<LogFile> sLogFiles = new CopyOnWriteArrayList<LogFile>();
    private static volatile boolean sDebug = true;
    private static volatile String sProcessTag = "";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static boolean isDebugEnabled() {
        return sDebug;
    }

    public static boolean isEnabled() {
        return sDebug;
    }

    public static boolean isLoggable() {
        return sDebug;
    }

    /**
     * Marks file lines with the process ("" for the main process).
     */
    public static void setProcessTag(String processTag) {
        sProcessTag = processTag == null ? "" : processTag;
    }

    protected static void addLogFile(LogFile logFile) {
        if (logFile != null) {
            sLogFiles.add(logFile);
        }
    }

    static List<LogFile> getLogFiles() {
        return sLogFiles;
    }

    /**
     * The directory of the first registered log file that has one, or null.
     */
    public static String getLogDir() {
        for (LogFile logFile : sLogFiles) {
            if (logFile.getDir() != null) {
                return logFile.getDir();
            }
        }
        return null;
    }

    /**
     * Formats msg with args (only when args are given), appends the stack trace of t, and writes
     * the line to logcat and the log files.
     */
    public static void write(int priority, String tag, String msg, Throwable t, Object... args) {
        if (priority < Log.INFO && !sDebug) {
            return;
        }
        String text = format(msg, args);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, text);
        if (!sLogFiles.isEmpty()) {
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            String line = time + " " + sProcessTag + " " + "??VDIWEA".charAt(Math.max(0, Math.min(priority, 7)))
                    + "/" + tag + ": " + text;
            for (LogFile logFile : sLogFiles) {
                logFile.append(line);
            }
        }
    }

    private static String format(String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException | NullPointerException e) {
            return msg + " " + Arrays.toString(args);
        }
    }

    public static void log(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void log(String tag, String format, Throwable t, Object... args) {
        write(Log.DEBUG, tag, format, t, args);
    }

    public static void logMessage(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logMessage(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void logFormat(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void logFormatted(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void logf(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void debug(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void debug(String tag, String format, Throwable t, Object... args) {
        write(Log.DEBUG, tag, format, t, args);
    }

    public static void d(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void d(String tag, String format, Throwable t, Object... args) {
        write(Log.DEBUG, tag, format, t, args);
    }

    public static void logDebug(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void info(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, null, args);
    }

    public static void info(String tag, String format, Throwable t, Object... args) {
        write(Log.INFO, tag, format, t, args);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, null, args);
    }

    public static void i(String tag, String format, Throwable t, Object... args) {
        write(Log.INFO, tag, format, t, args);
    }

    public static void logInfo(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, null, args);
    }

    public static void warn(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, null, args);
    }

    public static void warn(String tag, String format, Throwable t, Object... args) {
        write(Log.WARN, tag, format, t, args);
    }

    public static void warning(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, null, args);
    }

    public static void warning(String tag, String format, Throwable t, Object... args) {
        write(Log.WARN, tag, format, t, args);
    }

    public static void w(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, null, args);
    }

    public static void w(String tag, String format, Throwable t, Object... args) {
        write(Log.WARN, tag, format, t, args);
    }

    public static void error(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, null, args);
    }

    public static void error(String tag, String format, Throwable t, Object... args) {
        write(Log.ERROR, tag, format, t, args);
    }

    public static void e(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, null, args);
    }

    public static void e(String tag, String format, Throwable t, Object... args) {
        write(Log.ERROR, tag, format, t, args);
    }

    public static void logError(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, null, args);
    }

    public static void logError(String tag, String format, Throwable t, Object... args) {
        write(Log.ERROR, tag, format, t, args);
    }
}
