package com.torsazo.ticwear.apps.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.CalendarModule;
import companion.misc.ChannelConfig;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.Prefs;
import companion.misc.SettingsStore;
import companion.misc.SyncState;
import standin.FakeWatch;

/**
 * Calendar sync to the watch and the watch's calendar edits, with the calendar provider played by
 * FakeCalendarProvider and the connected watch by FakeWatch, through TorsazoClient and the bound
 * node service. This build is overseas (is_oversea): versionCode 409000 and up send one JSON
 * message, lower ones write instance items.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private FakeWatch watch;
    private ServiceController<WearableService> service;
    private FakeCalendarProvider calendar;

    @Before
    public void setUp() throws Exception {
        calendar = Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
        SyncState.clearSyncPending();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch = new FakeWatch(WATCH_NODE, "Test Watch");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        final CountDownLatch peerConnected = new CountDownLatch(1);
        MmsHost.nodeListeners.add(new NodeApi.NodeListener() {
            @Override
            public void onPeerConnected(Node peer) {
                peerConnected.countDown();
            }

            @Override
            public void onPeerDisconnected(Node peer) {
            }
        });
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(peerConnected.await(5, TimeUnit.SECONDS));
        setWatchConnected(true);
        // The app's start queued its own sync before this test's calendar was set up.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        setWatchConnected(false);
        MessageDispatcher.removeReceiver("/calendar");
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
        calendar.shutdown();
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect and disconnect. */
    private static void setWatchConnected(boolean connected) {
        TransmitionClient.getInstance().setIsConnected(connected);
    }

    private void setVersionCode(int versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    private long addEvent(String title, long start, long end, boolean alarm) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("eventTimezone", "UTC");
        values.put("hasAlarm", alarm ? 1 : 0);
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values)
                .getLastPathSegment());
    }

    /** Runs CalendarSyncIntentService on each intent started so far, as its worker thread would. */
    private int runStartedSyncs() {
        int count = 0;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (CalendarSyncIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CalendarSyncIntentService.class, started).create().get()
                        .onHandleIntent(started);
                count++;
            }
        }
        return count;
    }

    private List<JSONObject> toWatch(String path, int count) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            found.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (path.equals(message.getPath())) {
                    found.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(20);
        }
        return found;
    }

    @Test
    public void theAppStartSendsTheUpcomingEventsAndTheirRemindersAsOneMessage() throws Exception {
        setVersionCode(409000);
        addEvent("past", now - 3 * HOUR, now - 2 * HOUR, true);
        long future = addEvent("future", now + 2 * HOUR, now + 3 * HOUR, true);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", future);
        reminder.put("minutes", 10);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);

        // As CompanionApplication.onCreate starts it.
        CalendarSyncIntentService.startSyncService(app);
        assertEquals(1, runStartedSyncs());

        JSONObject payload = toWatch("/calendar/calendar_sync_event_all", 1).get(0);
        JSONArray events = JSON.parseArray(payload.getString("eventsJson"));
        assertEquals(1, events.size());
        assertEquals("future", events.getJSONObject(0).getString("title"));
        JSONArray reminders = JSON.parseArray(payload.getString("eventsByIdsJson"));
        assertEquals(1, reminders.size());
        assertEquals(future, reminders.getJSONObject(0).getLongValue("event_id"));
        assertEquals(10, reminders.getJSONObject(0).getIntValue("minutes"));
    }

    @Test
    public void aPendingSyncOfAnOlderBuildWritesTheInstancesAndDeletesStaleItems() throws Exception {
        setVersionCode(408000);
        ContentValues instance = new ContentValues();
        instance.put("_id", 7);
        instance.put("event_id", 1);
        instance.put("begin", now + HOUR);
        instance.put("end", now + 2 * HOUR);
        instance.put("title", "standup");
        app.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, instance);
        TorsazoApiClient client = TorsazoClient.getInstance();
        for (String stale : new String[] {"/calendar/instances/99", "/calendar/attendee/3"}) {
            SettingsStore.dataApi.putDataItem(client, PutDataRequest.create(stale).setData(new byte[] {1}).setUrgent()).await();
            assertNotNull(watch.awaitDataItem("wear:" + stale, 5000));
        }
        final List<Integer> results = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };

        // No sync pending: nothing is written.
        CalendarSyncIntentService.startSync(app, receiver);
        runStartedSyncs();
        assertTrue(results.isEmpty());

        SyncState.markSyncRequested();
        CalendarSyncIntentService.startSync(app, receiver);
        runStartedSyncs();
        assertEquals(1, results.size());
        assertEquals(1, (int) results.get(0));
        assertFalse(SyncState.isSyncPending());
        assertNotNull(watch.awaitDataItem("wear:/calendar/instances/7", 5000));
        // The stale items are gone from the phone's data layer (the watch gets their tombstones).
        DataItemBuffer items = SettingsStore.dataApi.getDataItems(client).await();
        List<String> paths = new ArrayList<>();
        for (DataItem item : items) {
            paths.add(item.getUri().getPath());
        }
        items.release();
        assertEquals(List.of("/calendar/instances/7"), paths);
    }

    @Test
    public void aPendingSyncStaysPendingWhileTheClientIsDisconnectedAndRunsOnceItIsBack() throws Exception {
        setVersionCode(408000);
        ContentValues instance = new ContentValues();
        instance.put("_id", 8);
        instance.put("event_id", 2);
        instance.put("begin", now + HOUR);
        instance.put("end", now + 2 * HOUR);
        instance.put("title", "review");
        app.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, instance);
        SyncState.markSyncRequested();
        TorsazoClient.getInstance().disconnect();

        CalendarSyncIntentService.startSync(app, null);
        runStartedSyncs();
        assertTrue(SyncState.isSyncPending());

        TorsazoClient.destroy();
        TorsazoClient.init(app);
        for (int i = 0; i < 250 && !TorsazoClient.getInstance().isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(TorsazoClient.getInstance().isConnected());
        CalendarSyncIntentService.startSync(app, null);
        runStartedSyncs();
        assertFalse(SyncState.isSyncPending());
        assertNotNull(watch.awaitDataItem("wear:/calendar/instances/8", 5000));
    }

    @Test
    public void whileNotConnectedNothingIsSentAndTheNextSyncIsDue() throws Exception {
        setVersionCode(409000);
        addEvent("future", now + 2 * HOUR, now + 3 * HOUR, false);
        setWatchConnected(false);
        CalendarSyncIntentService.startSyncIfDue(app);
        assertEquals(1, runStartedSyncs());
        assertEquals(0L, Prefs.getLong(app, "calendar_sync_title", "calendar_sync_key", -1L));
        // A marker sent after the sync arrives alone.
        TransmitionClient.getInstance().sendMessage("/test/marker", "");
        assertNotNull(watch.awaitMessage("/test/marker", 5000));
        assertNull(watch.awaitMessage("/calendar/calendar_sync_event_all", 0));
    }

    @Test
    public void aWatchEditAppliesOnlyWhileThePhoneHoldsTheWatchsLastTimes() throws Exception {
        long start = now + 2 * HOUR;
        long id = addEvent("meeting", start, start + HOUR, false);
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/calendar", new CalendarModule.MessageReceiver());
        String stale = "{\"eventChanges\":[{\"eventId\":" + id + ",\"lastStartTime\":" + (start - HOUR)
                + ",\"lastEndTime\":" + start + ",\"updateStartTime\":" + (start + HOUR)
                + ",\"updateEndTime\":" + (start + 2 * HOUR) + "}]}";
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE, "/calendar/apply_changes",
                stale.getBytes(StandardCharsets.UTF_8)), app);
        assertEquals(-1, toWatch("/calendar/apply_changes", 1).get(0).getIntValue("code"));
        assertEquals(start, dtstart(id));

        String current = "{\"eventChanges\":[{\"eventId\":" + id + ",\"lastStartTime\":" + start
                + ",\"lastEndTime\":" + (start + HOUR) + ",\"lastDuration\":\"\",\"updateStartTime\":"
                + (start + HOUR) + ",\"updateEndTime\":" + (start + 2 * HOUR) + "}]}";
        MessageDispatcher.dispatchMessage(new MessageEventHolder(2, WATCH_NODE, "/calendar/apply_changes",
                current.getBytes(StandardCharsets.UTF_8)), app);
        assertEquals(0, toWatch("/calendar/apply_changes", 2).get(1).getIntValue("code"));
        assertEquals(start + HOUR, dtstart(id));
        // Each answer starts a sync, marked pending.
        assertTrue(SyncState.isSyncPending());
        assertEquals(2, runStartedSyncs());
    }

    private long dtstart(long id) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"dtstart"}, "_id = " + id, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }
}
