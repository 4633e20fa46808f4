/*
 * Fans out data-change events to receivers held in a process-wide set. For each event in a batch,
 * every registered receiver whose canHandleDataEvent accepts the item's URI gets handleDataEvent,
 * so one event can reach several receivers or none. Register, remove and dispatch all lock the
 * same set.
 */
package com.torsazo.watch;

import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import companion.misc.DataChangedEvent;
import companion.misc.DataEvent;

public final class DataEventDispatcher {
    /**
     * This is a HashSet, so registering an equal receiver twice keeps one entry and gives one
     * delivery per event.
     */
    private static final Set<DataEventTargetReceiver> DATA_EVENT_RECEIVERS = new HashSet<>();

    public static void dispatchDataEvent(DataChangedEvent dataEvents, Context context) {
        Iterator dataEventsItr = dataEvents.iterator();
        while (dataEventsItr.hasNext()) {
            DataEvent dataEvent = (DataEvent) dataEventsItr.next();
            Uri dataEventUri = dataEvent.getDataItem().getUri();
            // The lock is held while handlers run, so a concurrent register or remove waits until
            // this event has reached every matching receiver.
            synchronized (DATA_EVENT_RECEIVERS) {
                Iterator receiverItr = DATA_EVENT_RECEIVERS.iterator();
                while (receiverItr.hasNext()) {
                    DataEventTargetReceiver dataEventTargetReceiver = (DataEventTargetReceiver) receiverItr.next();
                    if (dataEventTargetReceiver.canHandleDataEvent(dataEventUri)) {
                        dataEventTargetReceiver.handleDataEvent(dataEvent);
                    }
                }
            }
        }
    }

    public static void registerReceiver(DataEventTargetReceiver receiver) {
        synchronized (DATA_EVENT_RECEIVERS) {
            DATA_EVENT_RECEIVERS.add(receiver);
        }
    }

    public static void removeReceiver(DataEventTargetReceiver receiver) {
        synchronized (DATA_EVENT_RECEIVERS) {
            DATA_EVENT_RECEIVERS.remove(receiver);
        }
    }
}
