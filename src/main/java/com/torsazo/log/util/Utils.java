package com.torsazo.log.util;

import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import companion.misc.IoUtils;
import companion.misc.Logger3;

/**
 * Helpers of the log SDK: its logging, and the background threads it uploads on.
 */
public final class Utils {
    private static final String TAG = "LogSDK";

    private Utils() {
    }

    /**
     * Debug lines of the SDK are written while the app logs at debug level.
     */
    public static boolean isDebug() {
        return Logger3.isDebug();
    }

    public static void debug(String format, Object... args) {
        if (isDebug()) {
            Logger3.d(TAG, format, args);
        }
    }

    public static void error(Throwable t, String format, Object... args) {
        Logger3.e(TAG, format, t, args);
    }

    public static boolean isNullOrEmpty(String text) {
        return TextUtils.isEmpty(text) || text.trim().length() == 0;
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readFully(InputStream in) throws IOException {
        try {
            return new String(IoUtils.readBytes(in), Charset.forName("UTF-8"));
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Makes the SDK's threads: daemons at background priority.
     */
    public static class AnalyticsThreadFactory implements ThreadFactory {
        private static final AtomicInteger sCount = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            }, "Analytics-" + sCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * The network executor: one thread that runs the uploads in order.
     */
    public static class AnalyticsExecutorService extends ThreadPoolExecutor {
        public AnalyticsExecutorService() {
            super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new AnalyticsThreadFactory());
        }
    }
}
