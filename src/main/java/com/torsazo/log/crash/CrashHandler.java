/*
 * Installs a process-wide uncaught-exception handler that turns each crash's stack trace into a
 * report for an optional listener, logs it, and then either delegates to the previous handler or
 * exits. init supplies a listener that writes the report, headed by BasicInfo, to a timestamped
 * file in the crash directory. It also re-registers this handler if another one has taken its
 * place since getInstance.
 */
package com.torsazo.log.crash;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler sInstance = null;
    /**
     * This is the handler that was the default before this one. It is captured at construction and
     * refreshed by init, and crashes reach it only on userdebug builds.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private com.torsazo.log.crash.CrashHandler.OnReportListener mListener = null;

    private CrashHandler() {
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
        // The listener runs synchronously on the crashing thread, so the report file is written
        // before the process exits or the previous handler runs.
        if (mListener != null) {
            errorReport = getExceptionInfo(ex);
            mListener.onReport(errorReport);
        }
        Log.e("WearHomeCrash", "Exception of wearhome", ex);
        // An AbstractMethodError whose message mentions NetworkAgent returns here. That crash
        // neither reaches the previous handler nor exits the process.
        if (ex instanceof java.lang.AbstractMethodError) {
            String msg = ex.getMessage();
            if (msg != null && msg.contains("NetworkAgent")) {
                return;
            }
        }
        
        // On userdebug builds the previous handler gets the exception. On every other build type
        // the process exits with status 0.
        if (Build.TYPE.equals("userdebug")) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
        else {
            System.exit(0);
        }
    }

    /**
     * Installs this handler (again, if another one replaced it) and writes each crash as a report
     * file under getCrashDir(), where CrashFileHandler finds it.
     */
    public void init(Context context) {
        // The application context is kept when available, because the listener lives as long as
        // the singleton.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        setOnReportListener(new OnReportListener() {
            @Override
            public void onReport(String error) {
                String dir = getCrashDir();
                // If the crash directory cannot be prepared, the report is dropped without a
                // retry.
                if (FileHelper.ensureDictionaryExist(dir) != FileHelper.ST_SUCCESS) {
                    return;
                }
                Date now = new Date();
                BasicInfo info = new BasicInfo(appContext);
                info.putInfo(BasicInfo.KEY_DATE_TIME,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
                // Both formats read the same Date, so the file name matches the header time. The
                // milliseconds in crash_yyyyMMdd_HHmmss_SSS.txt keep two crashes within the same
                // second in separate files.
                String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".txt";
                FileHelper.write(new File(dir, name).getPath(), info + "\n" + error);
            }
        });
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If another component replaced the default handler after getInstance, that handler
        // becomes the delegate and this one is put back in front of it.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * companion/crash on external storage, beside the log files.
     */
    public static String getCrashDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/crash";
    }

    private static String getExceptionInfo(Throwable e) {
        StringWriter cause = new StringWriter();
        PrintWriter writer = new PrintWriter(cause);
        e.printStackTrace(writer);
        // Closing the PrintWriter flushes its buffered text into the StringWriter before the
        // StringWriter is read.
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
