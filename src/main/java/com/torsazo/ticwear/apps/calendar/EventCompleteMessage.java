/*
 * Reports the outcome of a calendar operation back through MessageDispatcher and asks
 * CalendarSyncIntentService to sync. Plain results are sent at once and followed by a sync
 * request, while a successful insert's result is held until the service signals through
 * SyncCompleteReceiver.
 */
package com.torsazo.ticwear.apps.calendar;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.common.Result;

import java.util.List;

import companion.misc.SyncState;

public class EventCompleteMessage {
    private MessageDispatcher.MessageContext messageContext;

    public EventCompleteMessage(MessageDispatcher.MessageContext context) {
        messageContext = context;
    }

    /**
     * A null or empty list is reported as Result.EMPTY, otherwise the list travels with the
     * success code; no sync is requested.
     */
    public void sendEventsResult(List<Event> eventsList) {
        Result result = eventsList == null || eventsList.isEmpty() ? Result.EMPTY
                : new Result(Result.SUCCESS.getCode(), eventsList);
        MessageDispatcher.MessageContext.sendResult(messageContext, result);
    }

    public void sendUriResult(Uri uri) {
        if (uri == null) {
            MessageDispatcher.MessageContext.sendResult(messageContext, Result.FAILURE);
        } else {
            MessageDispatcher.MessageContext.sendResult(messageContext, Result.SUCCESS);
        }
        syncCalendars(messageContext.getContext());
    }

    /**
     * Only a positive count is success, so 0 affected rows reports failure; the sync is requested
     * either way.
     */
    public void sendCountResult(int count) {
        Result result = (count > 0) ? Result.SUCCESS : Result.FAILURE;
        MessageDispatcher.MessageContext.sendResult(messageContext, result);
        syncCalendars(messageContext.getContext());
    }

    public void forwardCountResult(int count) {
        sendCountResult(count);
    }

    /**
     * Sends the id of the inserted event once the calendar sync service has
     * finished.
     */
    public void sendInsertResult(ContentProviderResult[] results) {
        // Missing results fail at once and request no sync.
        if (results == null || results.length <= 0) {
            MessageDispatcher.MessageContext.sendResult(messageContext, Result.FAILURE);
            return;
        }
        // The new event id is the last path segment of the first result's uri; a segment "123"
        // gives 123.
        long eventId = ContentUris.parseId(results[0].uri);
        Result result = new Result(Result.SUCCESS.getCode(), eventId);
        // The result reaches the caller only if onHandleIntent gets to notifyReceiver; its early
        // returns leave it unsent.
        syncCalendarsWithReceiver(messageContext.getContext(),
                new SyncCompleteReceiver(messageContext, result));
    }

    private static void syncCalendars(Context context) {
        syncCalendarsWithReceiver(context, null);
    }

    private static void syncCalendarsWithReceiver(Context context, ResultReceiver receiver) {
        // Records the request in SyncState before starting the service, whose data-item path runs
        // only when SyncState.isSyncPending is true.
        SyncState.markSyncRequested();
        CalendarSyncIntentService.startSync(context, receiver);
    }

    static class SyncCompleteReceiver extends ResultReceiver {
        private MessageDispatcher.MessageContext messageContext;
        private Result result;

        SyncCompleteReceiver(MessageDispatcher.MessageContext context, Result r) {
            // A null handler means onReceiveResult is not posted to a Looper and runs on the
            // thread that delivers the result.
            super(null);
            messageContext = context;
            result = r;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Sends the saved insert result whatever resultCode arrives.
            MessageDispatcher.MessageContext.sendResult(messageContext, result);
        }
    }
}
