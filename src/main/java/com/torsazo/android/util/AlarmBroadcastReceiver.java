package com.torsazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.android.transport.MultiQueueWriter;

import companion.misc.Logger3;

/**
 * Receives the alarms AlarmHelper sets: "MultiQueueWriter::QueueFlush" sends the data items that
 * the send queue held back for their deadline.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_QUEUE_FLUSH = "MultiQueueWriter::QueueFlush";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Logger3.info("AlarmBroadcastReceiver", "onReceive, action=%s", action);
        if (ACTION_QUEUE_FLUSH.equals(action)) {
            MultiQueueWriter.getInstance(context).flushPendingRequests();
        }
    }
}
