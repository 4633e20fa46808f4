/*
 * Forwards log lines to a remote log service bound over IPC, and buffers them while that service
 * is unavailable. The public enqueue and flush methods check their input and then post work to one
 * background HandlerThread, so JSON conversion, sends and queue changes all run in order on that
 * thread. A line that cannot be sent goes into a bounded in-memory queue, and submitFlush drains
 * that queue in FIFO order once onServiceConnected has set the binder. Realtime logs skip the
 * queue and are lost if the send fails.
 */
package com.torsazo.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.torsazo.log.util.Utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class WearLogDispatcher implements ServiceConnection {

    /**
     * Turns ValueMap instances into JSON strings on the worker thread before they are sent.
     */
    final Cartographer mCartographer;

    private static final String LOG_SERVICE_ACT = "com.torsazo.android.log.BIND";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Limit on a payload's length in chars, not bytes; longer lines are dropped without any log.
     */
    static final int MAX_PAYLOAD_SIZE = 15000;

    /**
     * Once the queue holds this many lines, a line that fails to send is discarded instead of
     * buffered.
     */
    static final int MAX_QUEUE_SIZE = 2000;

    private final Context mContext;
    private final LinkedBlockingQueue<String> mLogQueue;
    private final HandlerThread mLogThread;
    private final Handler mHandler;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; volatile because binder
     * callbacks write it while the worker thread reads it.
     */
    private volatile ILogService mLogService;

    /**
     * Each call builds a separate dispatcher with its own thread and binding; synchronized only
     * serializes the construction.
     */
    static synchronized WearLogDispatcher create(Context context) {
        return new WearLogDispatcher(context);
    }

    private WearLogDispatcher(Context context) {
        // Using the application context keeps the service binding from holding a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mCartographer = Cartographer.INSTANCE;

        mLogThread = new HandlerThread("LogDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        mLogThread.start();
        // The handler uses the background looper, so every posted runnable runs one after another,
        // off the caller's thread.
        mHandler = new Handler(mLogThread.getLooper());
        mLogQueue = new LinkedBlockingQueue<String>();

        // Binding is asynchronous, so lines enqueued before the connection exists are buffered and
        // then sent by the flush in onServiceConnected.
        connectService();

    }

    public void enqueue(final String logLine) {
        // Invalid lines are rejected on the caller's thread, before any work is posted.
        if (Utils.isNullOrEmpty(logLine) || logLine.length() > MAX_PAYLOAD_SIZE) {
            return;
        }
        queueToThread(new Runnable() {
            @Override
            public void run() {
                performEnqueue(logLine);
            }
        });
    }

    public void enqueue(final ValueMap map) {
        if (map == null) {
            return;
        }
        queueToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logString = mCartographer.toJson(map);
                    performEnqueue(logString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the worker thread. It first tries a direct send, and any failure reaches the catch,
     * which buffers the line if there is room. For example, with 2000 lines already queued, the
     * new line is lost but still reported through Utils.error.
     */
    void performEnqueue(String logLine) {
        try {
            if (Utils.isNullOrEmpty(logLine) || logLine.length() > MAX_PAYLOAD_SIZE) {
                return;
            }

            // A false result means either that the service was null and a rebind was started, or
            // that the remote call failed.
            if (!addLog(logLine)) {
                throw new IOException("Could not serialize payload " + logLine);
            }
        } catch (Exception e) {
            try {
                if (mLogQueue.size() < MAX_QUEUE_SIZE) {
                    // put never blocks on this unbounded queue; the size check above is the only
                    // limit.
                    mLogQueue.put(logLine);
                }
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            Utils.error(e, "Could not add payload %s to queue: %s.", logLine, mLogQueue);
        }

        Utils.debug("Enqueued %s payload. Queue size is now : %s.",logLine, mLogQueue.size());

        // This also runs after a successful direct send, so a fresh line can reach the service
        // ahead of lines that were buffered earlier.
        if (mLogQueue.size() > 0 && mLogService != null) {
            submitFlush();
        }
    }

    /*
     * Sends queued payloads to the log service until the queue is empty or a send fails.
     */
    void submitFlush() {
        if (mLogService != null) {
            while (mLogQueue.size() > 0) {
                // peek comes before poll so that a failed line stays at the head and is retried on
                // the next flush.
                boolean success = addLog(mLogQueue.peek());
                if (!success) {
                    break;
                }
                mLogQueue.poll();
            }
        }
    }

    boolean addLog(String logString) {
        try {
            if (mLogService != null) {
                mLogService.log(logString);
                return true;
            } else {
                // bindService returns before the connection exists, so this call still returns
                // false and the line is not sent now.
                connectService();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    boolean addRealtimeLog(String logString) {
        try {
            if (mLogService != null) {
                mLogService.realTimeLog(logString);
                return true;
            } else {
                connectService();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void enqueueRealtimeLog(final ValueMap map) {
        if (map == null) {
            return;
        }
        queueToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logString = mCartographer.toJson(map);
                    // The result is ignored, so a realtime entry is lost when the service is
                    // absent or the call fails.
                    addRealtimeLog(logString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void shutdown() {
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, for example
            // when no matching service was found.
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Once the looper stops, runnables that are still posted never run, and any lines left in
        // the buffer are discarded.
        mLogThread.quit();
        mLogThread.quitSafely();
        mLogQueue.clear();
    }

    public void flush() {
        queueToThread(new Runnable() {
            @Override
            public void run() {
                submitFlush();
            }
        });
    }

    void queueToThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    private void connectService() {
        Intent intent = new Intent(LOG_SERVICE_ACT);
        // With zero or several matching services no bind happens and mLogService stays null; the
        // next addLog tries again.
        Intent explicitIntent = getExplicitIntent(mContext, intent);
        if (explicitIntent != null) {
            mContext.bindService(explicitIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Turns the implicit intent into an explicit one when exactly one service
     * matches the action; otherwise returns null.
     */
    private Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;

        // An explicit component is needed because newer Android releases reject bindService with
        // an implicit intent.
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mLogService = ILogService.Stub.asInterface(service);
        // flush posts the drain to the worker thread instead of sending from the binder callback
        // thread.
        flush();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later sends see null and start connectService again.
        mLogService = null;
    }
}
