/*
 * Polls a directory on its own background looper and hands each file found to a single registered
 * read listener. startTraversal clears any pending scan and posts an immediate one. Each scan that
 * lists the directory schedules the next one 300000 ms (five minutes) later, so scans repeat until
 * stopTraversal runs or a listing fails. Without a listener, a scan does nothing and schedules
 * nothing.
 */
package com.torsazo.log.crash;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;

class CrashFileHandler extends Handler {
    private static final int MSG_START_TRAVERSAL = -3200;
    private static final int POLL_DELAY = 300000;
    /**
     * Lazily created singleton. The first getInstance call starts the HandlerThread whose looper
     * runs every later scan.
     */
    private static CrashFileHandler sInstance = null;
    private CrashFileHelper.OnReadListener mOnReadListener = null;

    public CrashFileHandler(Looper looper) {
        super(looper);
    }

    public static CrashFileHandler getInstance() {
        if (sInstance == null) {
            HandlerThread ht = new HandlerThread("CrashFileHandler");
            ht.start();
            sInstance = new CrashFileHandler(ht.getLooper());
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_START_TRAVERSAL) {
            startTraversalInternal((String) msg.obj);
        }
    }

    private void startTraversalInternal(String dir) {
        if (mOnReadListener != null) {
            // listFiles gives null when the path is not a directory or cannot be read. In that
            // case no new scan is scheduled, so polling stops.
            File[] files = FileHelper.getAllFileUnder(dir);
            if (files != null) {
                for (File f : files) {
                    mOnReadListener.onFound(f);
                }
            } else {
                return;
            }
            // Removing pending scans before rescheduling leaves exactly one queued scan, so an
            // extra startTraversal cannot start a second polling chain.
            stopTraversal();
            sendMessageDelayed(obtainMessage(MSG_START_TRAVERSAL, dir),
                    POLL_DELAY);
        } else {
            return;
        }
    }

    public void startTraversal(String dir) {
        stopTraversal();
        Message msg = obtainMessage(MSG_START_TRAVERSAL, dir);
        msg.sendToTarget();
    }

    public void stopTraversal() {
        removeMessages(MSG_START_TRAVERSAL);
    }

    public void setOnReadListener(CrashFileHelper.OnReadListener l) {
        if (mOnReadListener != l) {
            mOnReadListener = l;
        }
    }
}
