package com.torsazo.log.crash;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide handler for uncaught exceptions. getInstance installs it and keeps the previous
 * default for delegation.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler sInstance = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private com.torsazo.log.crash.CrashHandler.OnReportListener mListener = null;

    private CrashHandler() {
        // This runs before installation, so it captures whichever handler was in place before this
        // one.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
        return sInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String errorReport = null;
        // The listener receives the stack trace synchronously, before the process is handed on or
        // exited.
        if (mListener != null) {
            errorReport = getExceptionInfo(ex);
            mListener.onReport(errorReport);
        }
        Log.e("WearHomeCrash", "Exception of wearhome", ex);
        // An AbstractMethodError whose message mentions NetworkAgent returns here, without
        // delegating or exiting.
        if (ex instanceof java.lang.AbstractMethodError) {
            String msg = ex.getMessage();
            if (msg.contains("NetworkAgent")) {
                return;
            }
        }
        
        // On userdebug builds the previous handler runs. Otherwise the process exits with status
        // 0.
        if (Build.TYPE.equals("userdebug")) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
        else {
            System.exit(0);
        }
    }

    private static String getExceptionInfo(Throwable e) {
        StringWriter cause = new StringWriter();
        PrintWriter writer = new PrintWriter(cause);
        e.printStackTrace(writer);
        writer.close();
        return cause.toString();
    }

    public void setOnReportListener(OnReportListener l) {
        if (mListener != l) {
            mListener = l;
        }
    }

    public interface OnReportListener {
        public void onReport(String error);
    }
}
