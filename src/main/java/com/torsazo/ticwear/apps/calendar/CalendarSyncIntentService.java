/*
 * Pushes the phone's calendar data to a connected watch from a background IntentService started by
 * startSync, startSyncIfDue or startSyncService. onHandleIntent either sends one JSON payload of
 * events or, when isSyncTimeAllowed is false and SyncState reports a pending sync, mirrors the
 * next five days of event instances as data items. A ResultReceiver carried in the intent is told
 * when a run reaches its end. The last-sync time in Prefs is shared by startSyncIfDue and
 * onHandleIntent, and a separate flag lets blockCalendarAppsOnce blacklist calendar apps a single
 * time.
 */
package com.torsazo.ticwear.apps.calendar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.watch.TransmitionClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import companion.misc.AppInfo;
import companion.misc.AppPrefs;
import companion.misc.CalendarHelper;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.EventsPayload;
import companion.misc.LogManager2;
import companion.misc.Prefs;
import companion.misc.SettingsStore;
import companion.misc.SyncState;

/**
 * Syncs calendar events to your wearable.
 */
public class CalendarSyncIntentService extends IntentService {

    private static final String TAG = "CalendarSyn";


    /**
     * CALENDAR_SYNC_TITLE goes to Prefs with each key: CALENDAR_SYNC_KEY holds the last sync start
     * time in epoch milliseconds, reset to 0 after a run finds the watch disconnected, and
     * CALENDAR_BLOCK_KEY marks that calendar apps were already blacklisted.
     */
    private static final String CALENDAR_SYNC_TITLE = "calendar_sync_title";
    private static final String CALENDAR_SYNC_KEY = "calendar_sync_key";
    private static final String CALENDAR_BLOCK_KEY = "calendar_block_key";

    private static final String EXTRA_RESULT_RECEIVER = "receiver";

    public static void startSync(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, CalendarSyncIntentService.class);

        if (resultReceiver != null) {
            intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        }

        context.startService(intent);
    }

    public CalendarSyncIntentService() {
        super(TAG);
    }

    /**
     * Returns null for a null cursor, otherwise one DataMap per remaining row; reading stops early
     * if the cursor is closed, and there is no rewind.
     */
    private static List<DataMap> cursorToDataMaps(Cursor cursor) {
        List<DataMap> dataMaps = null;
        if (cursor != null) {

            dataMaps = new ArrayList<DataMap>(cursor.getCount());
            while (!cursor.isClosed() && cursor.moveToNext()) {
                dataMaps.add(cursorToDataMap(cursor));
            }
            if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.d(TAG, "DataMap lists size is :" + dataMaps.size());
            }
        }
        return dataMaps;
    }

    /**
     * Each column is copied under its column name with a matching put; NULL columns match no case
     * and are left out, so readers see the key as absent.
     */
    private static DataMap cursorToDataMap(Cursor cursor) {
        DataMap dataMap = new DataMap();
        int numCols = cursor.getColumnCount();

        for (int i = 0; i < numCols; i++) {
            int type = cursor.getType(i);
            String name = cursor.getColumnName(i);
            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:
                    dataMap.putLong(name, cursor.getLong(i));
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    dataMap.putBlob(name, cursor.getBlob(i));
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    dataMap.putFloat(name, cursor.getFloat(i));
                    break;

                case Cursor.FIELD_TYPE_STRING:
                    dataMap.putString(name, cursor.getString(i));
                    break;
            }
        }

        return dataMap;
    }

    private static List<DataMap> queryEventInstances(ContentResolver cr) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "get event instances into Datamap lists.");
        }
        List<DataMap> retValue = null;
        long begin = System.currentTimeMillis();
        // The window is now through 5 × 86,400,000 = 432,000,000 ms later.
        final long end = begin + DateUtils.DAY_IN_MILLIS * 5;
        try {
            // A null projection asks for all Instances columns; any exception, including a missing
            // calendar permission, is logged and becomes null, which onHandleIntent treats as
            // nothing to sync.
            Cursor cursor = CalendarContract.Instances.query(cr, null, begin, end);
            if (cursor == null) {
                Log.e(TAG, "query calendar contract instances failed. mCursor is null.");
                return null;
            } else
                try {
                    retValue = cursorToDataMaps(cursor);
                    return retValue;
                } finally {
                    cursor.close();
                    cursor = null;
                }

        } catch (Exception ex) {
            LogManager2.logMessage(TAG, "Query calendar data error", ex);
            return null;
        }

    }

    /**
     * Makes the data items under path match eventList: an existing item whose path ends in an id
     * absent from eventList is deleted, then each event is written at path plus its _id. With
     * remote items 42 and 7 under the prefix and local ids {7}, item 42 is deleted and item 7
     * rewritten. A null eventList leaves the id set empty, so every numeric item under path is
     * deleted and nothing is written.
     */
    private static void syncRemoteItems(TorsazoApiClient client, DataItemBuffer dataItems,
            List<DataMap> eventList, String path) {

        Set<Long> hashSet = new HashSet<Long>();
        if (eventList != null) {
            for (DataMap eventData : eventList) {
                long eventId = eventData.getLong("_id");
                hashSet.add(eventId);
                LogManager2.logMessage(TAG, "hashSet is == " + eventId);
            }
        }
        for (DataItem dataItem : dataItems) {
            String currentPath = dataItem.getUri().getPath();

            if (currentPath.startsWith(path)) {
                try {
                    // The text after the prefix must be a plain decimal id; anything else fails to
                    // parse, is logged and the item is kept.
                    long eventId = Long.parseLong(currentPath.substring(path.length()));

                    if (!hashSet.contains(eventId)) {
                        SettingsStore.dataApi.deleteDataItem(client, dataItem.getUri());
                        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                            Log.d(TAG, "shan chu uri xuan xiang." + dataItem.getUri());
                        }
                    }
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "jie xi shi bai." + currentPath + " : "
                            + currentPath.substring(path.length()) + ex);
                }
            }

        }

        if (eventList != null) {
            for (DataMap eventData : eventList) {
                Long eventId = eventData.getLong("_id");
                // For example "/calendar/instances/" and id 7 give "/calendar/instances/7", the
                // same form the delete loop parses.
                PutDataRequest request = PutDataRequest.create(String.format("%s%d", path, eventId));

                request.setUrgent();
                request.setData(eventData.toMap());

                SettingsStore.dataApi.putDataItem(client, request).await();
            }
        }
    }

    /**
     * Takes one snapshot of remote data items and reuses it for all three prefixes; the buffer is
     * released in finally even if a step throws. Because onHandleIntent passes null attendee and
     * reminder lists, all numeric items under those two prefixes are deleted.
     */
    private void syncAllEvents(List<DataMap> instanceData, List<DataMap> attendeData,
            List<DataMap> reminderData) {
        DataItemBuffer dataItems = null;
        try {
            final TorsazoApiClient client = TorsazoClient.getInstance();
            if (!client.isConnected()) {
                return;
            }
            dataItems = SettingsStore.dataApi.getDataItems(client).await();
            syncRemoteItems(client, dataItems, instanceData, "/calendar/instances/");
            syncRemoteItems(client, dataItems, attendeData, "/calendar/attendee/");
            syncRemoteItems(client, dataItems, reminderData, "/calendar/reminder/");
        } finally {
            if (dataItems != null) {
                dataItems.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d(TAG, "chu li intent." + intent);
        }
        // Resetting the stored time to 0 lets the next startSyncIfDue call start a sync at once;
        // this return skips notifyReceiver.
        if (!TransmitionClient.getInstance().isConnected()) {
            Prefs.putLong(this, CALENDAR_SYNC_TITLE, CALENDAR_SYNC_KEY, 0L);
            return;
        }
        if (isSyncTimeAllowed()) {
            List<String> eventIds = CalendarHelper.getAlarmEventIds(this);
            String eventListsSendToWatch = CalendarHelper.queryEventsJson(getContentResolver());

            // An empty event list ends the run without sending anything or notifying the receiver.
            if (TextUtils.isEmpty(eventListsSendToWatch)) {
                return;
            }

            String eventsSendToWatch = "";
            if (eventIds != null && eventIds.size() > 0) {
                eventsSendToWatch = CalendarHelper.queryEventsByIdsJson(getContentResolver(),
                        eventIds);
            }
            EventsPayload eventsPayload = new EventsPayload();
            eventsPayload.setEventsJson(eventListsSendToWatch);
            eventsPayload.setEventsByIdsJson(eventsSendToWatch);
            String payload = JSON.toJSONString(eventsPayload);
            LogManager2.logMessage(TAG, payload);
            CalendarHelper.sendToWatch("/calendar/calendar_sync_event_all", payload);
        } else {
            if (!SyncState.isSyncPending()) {
                return;
            }

            // Each early return in this branch, including when no sync is pending, skips
            // notifyReceiver, so a waiting receiver hears nothing.
            List<DataMap> eventInstances = queryEventInstances(getContentResolver());
            if (eventInstances == null)
                return;
            if (!TorsazoClient.getInstance().isConnected()) {
                return;
            }
            syncAllEvents(eventInstances, null, null);
            // The pending flag is cleared only after syncAllEvents returns normally; if it throws,
            // the flag stays set for a later run.
            SyncState.clearSyncPending();
        }
        notifyReceiver(intent);
    }

    /**
     * The threshold depends on isOverseas: 409000 when true, 410000 otherwise; a version code of
     * 409500 passes only when overseas.
     */
    private boolean isSyncTimeAllowed() {
        long versioncode = AppPrefs.getVersionCode();
        return (AppInfo.isOverseas(this) && versioncode >= 409000)
                || (!AppInfo.isOverseas(this) && versioncode >= 410000);
    }

    /**
     * The new time is stored before the service starts, so repeated calls within the interval do
     * nothing; a null context is ignored.
     */
    public static void startSyncIfDue(Context context) {
        if (context == null)
            return;
        final long lastSyncTime = Prefs.getLong(context,
                CALENDAR_SYNC_TITLE, CALENDAR_SYNC_KEY, 0L);
        // give min limit.
        long min = 60 * 1000 * 1000;
        // 60 × 1000 × 1000 = 60,000,000 ms, which is 1000 minutes; a stored time of 0 always
        // passes this check.
        if ((System.currentTimeMillis() - lastSyncTime) > min) {

            Prefs.putLong(context, CALENDAR_SYNC_TITLE, CALENDAR_SYNC_KEY,
                    System.currentTimeMillis());
            context.startService(new Intent(context, CalendarSyncIntentService.class));
        }
    }

    public static void startSyncService(Context context) {
        context.startService(new Intent(context, CalendarSyncIntentService.class));
        blockCalendarAppsOnce(context);
    }

    /**
     * The flag is written right after scheduling the background work, so it is set even if that
     * work later fails.
     */
    public static void blockCalendarAppsOnce(Context context) {
        if (!Prefs.getBoolean(context, CALENDAR_SYNC_TITLE, CALENDAR_BLOCK_KEY, false)) {
            blockCalendarApps(context, "");
            Prefs.putBoolean(context, CALENDAR_SYNC_TITLE, CALENDAR_BLOCK_KEY, true);
        }
    }

    /**
     * Runs on AsyncTask's shared executor and asks the package manager for every activity that can
     * view a calendar event item. With a null or empty excludePackage each resolved package is
     * added to the notification blacklist; with a non-empty one only the package equal to it is
     * added.
     */
    public static void blockCalendarApps(final Context context, final String excludePackage) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final PackageManager pm = context.getPackageManager();
                Intent queryIntent = new Intent(Intent.ACTION_VIEW);
                queryIntent.setType("vnd.android.cursor.item/event");
                List<ResolveInfo> infos = pm.queryIntentActivities(queryIntent, 0);
                for (ResolveInfo info : infos) {
                    try {
                        PackageInfo pck = pm.getPackageInfo(
                                info.activityInfo.applicationInfo.packageName,
                                PackageManager.GET_SIGNATURES);
                        LogManager2.logMessage(TAG,
                                info.activityInfo.name + ":" + pck.packageName);
                        if (!TextUtils.isEmpty(excludePackage)
                                && excludePackage.equals(pck.packageName)) {
                            NotificationDataSetting
                                    .addAppToBlackList(context, pck.packageName);
                            continue;
                        }
                        if (TextUtils.isEmpty(excludePackage)) {
                            NotificationDataSetting
                                    .addAppToBlackList(context, pck.packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Sends result code 1 with no data to the receiver stored by startSync; intents without a
     * receiver send nothing.
     */
    private void notifyReceiver(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver != null) {
            receiver.send(1, null);
        }
    }
}
