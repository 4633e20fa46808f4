package com.torsazo.wear.util;

import android.util.Log;

import companion.misc.Logger3;

/**
 * Log calls of the proxy under the names it uses, written through the app's logger (logcat and the
 * log files). Debug lines are kept only while the logger is in debug mode.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void LOGI(String tag, String msg) {
        Logger3.write(Log.INFO, tag, msg, null);
    }

    public static void LOGD(String tag, String msg) {
        Logger3.write(Log.DEBUG, tag, msg, null);
    }
}
