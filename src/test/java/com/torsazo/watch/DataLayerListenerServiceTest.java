package com.torsazo.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.map.loc.SGLocService;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.wear.msgproxy.server.MmsWearableClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import companion.misc.AppPrefs;
import companion.misc.BluetoothNotifier;
import companion.misc.ChannelConfig;
import companion.misc.DataMap;
import companion.misc.LocationService2;
import companion.misc.MessageProto;
import companion.misc.Node;
import standin.FakeWatch;
import standin.LogServerStandIn;
import testing.MainLooperWaits;
import testing.TrackedEvents;
import testing.WatchLink;

/**
 * The app's reactions to the watch connecting and leaving: the node service's NODE_CHANGED
 * deliveries (FakeWatch joining and closing) handed to DataLayerListenerService, as the system
 * starts it with them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    private static final String WATCH = "00:11:22:AA:BB:12";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final FakeWatch watch = new FakeWatch("watch-node-12", "Test Watch");
    private final LogServerStandIn logServer = new LogServerStandIn();
    private ServiceController<WearableService> service;
    private ServiceController<DataLayerListenerService> listener;
    private ServiceController<SGLocService> locService;
    /** The tracked events the log server held before this test. */
    private int before;

    @Before
    public void setUp() throws Exception {
        // The class takes its manager once, from the application that loads it; a process has one.
        ReflectionHelpers.setStaticField(BluetoothNotifier.class, "notificationManager", manager);
        logServer.startRealtime();
        before = TrackedEvents.deliver(logServer).size();
        // The map vendor's location service, which LocationService2's refresh binds.
        locService = Robolectric.buildService(SGLocService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class), locService.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (listener != null) {
            listener.destroy();
        }
        TransmitionClient.getInstance().setIsConnected(false);
        DataLayerListenerService.sDisconnectByUser.set(false);
        MmsWearableClient.getInstance(app).updateConnectedNodes(Collections.<Node>emptyList());
        // The process's location service outlives the test's application: it stops watching with it.
        LocationService2.getInstance().cancelPeriodicRefresh();
        LocationService2.getInstance().stopWatching();
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
        locService.destroy();
        logServer.stop();
    }

    /** The paired watch, configured under this name, joins; its connect is delivered to the listener service. */
    private void watchConnects(String configuredName) throws Exception {
        new ChannelConfig(app).applyConfiguration(new ConnectionConfiguration(configuredName, WATCH, 1, 5002, true));
        service = WatchLink.connect(app, watch, WATCH);
        listener = Robolectric.buildService(DataLayerListenerService.class).create();
        listener.get().onStartCommand(next(true), 0, 1);
        // Its last reaction: the message proxy's client gets the connected node.
        assertTrue(MainLooperWaits.until(() -> !MmsWearableClient.getInstance(app).getConnectedNodes().isEmpty()));
    }

    /** The node service's next NODE_CHANGED start of the listener service for this state (5 s at most). */
    private Intent next(boolean connected) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else if ("com.torsazo.android.wearable.NODE_CHANGED".equals(intent.getAction())
                    && intent.getBooleanExtra("com.torsazo.android.wearable.extra.CONNECTED", !connected) == connected) {
                assertEquals(new ComponentName(app, DataLayerListenerService.class), intent.getComponent());
                return intent;
            }
        }
        throw new AssertionError("no NODE_CHANGED delivery, connected " + connected);
    }

    private void watchLeaves() throws Exception {
        watch.close();
        listener.get().onStartCommand(next(false), 0, 2);
        assertTrue(MainLooperWaits.until(() -> MmsWearableClient.getInstance(app).getConnectedNodes().isEmpty()));
    }

    private String notificationText() {
        Notification notification = shadowOf(manager).getNotification(291);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** An item the app put (not urgent): it goes with the send queue's flush alarm. */
    private int itemSent(String path, String key) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(MainLooperWaits.until(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if ("MultiQueueWriter::QueueFlush".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    alarms.fireAlarm(alarm);
                }
            }
            return appItem("wear:" + path) != null;
        }));
        return DataMap.parse(appItem("wear:" + path).getData()).getInt(key);
    }

    private MessageProto.DataItemProto appItem(String path) {
        for (MessageProto.DataItemProto item : watch.getDataItems()) {
            if (item.getPath().equals(path) && item.getPackageName().equals(app.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    /** The properties of the connect and disconnect events tracked since the test began. */
    private List<String> tracked() throws Exception {
        List<String> events = new ArrayList<>();
        List<JSONObject> lines = TrackedEvents.deliver(logServer);
        for (JSONObject line : lines.subList(before, lines.size())) {
            String event = line.getString("event");
            if ("user_connect".equals(event) || "user_disconnect".equals(event)) {
                events.add(event + " " + line.getJSONObject("properties").get("disconnect_by_user"));
            }
        }
        return events;
    }

    @Test
    public void theWatchConnectingSavesItTellsItThePhonesStateAndShowsItConnected() throws Exception {
        watchConnects("Test Watch");

        assertTrue(MainLooperWaits.until(() -> "Test Watch connected".equals(notificationText())));
        assertTrue(TransmitionClient.getInstance().isConnected());
        assertEquals(0, itemSent("/incomingcall/incoming_call/headset_state", "btHeadsetState"));
        assertEquals(0, itemSent("/incomingcall/incoming_call/headset_state", "wiredHeadsetState"));
        assertEquals(1, itemSent("/incomingcall/incoming_call/phone_version", "isLollipop"));
        assertNotNull(watch.awaitMessage("/watchface/depth_diy_data_sync", 5000));
        assertTrue(MainLooperWaits.until(() -> "Test Watch".equals(AppPrefs.getDeviceName())));
        assertEquals(WATCH, AppPrefs.getPairedDeviceAddress(app));
        assertEquals("watch-node-12", MmsWearableClient.getInstance(app).getConnectedNodes().get(0).getId());
        assertEquals("[user_connect null]", tracked().toString());
    }

    @Test
    public void theWatchLeavingShowsItDisconnectedAndTracksWhetherTheUserEndedIt() throws Exception {
        watchConnects("Test Watch");
        assertTrue(MainLooperWaits.until(() -> "Test Watch connected".equals(notificationText())));

        watchLeaves();

        assertEquals("Test Watch disconnected", notificationText());
        assertFalse(TransmitionClient.getInstance().isConnected());
        assertEquals("[user_connect null, user_disconnect false]", tracked().toString());
    }

    @Test
    public void aDisconnectTheUserAskedForIsTrackedSoOnceAndTheFlagClears() throws Exception {
        watchConnects("Test Watch");
        // As MainActivity's "disable connection" menu marks it.
        DataLayerListenerService.sDisconnectByUser.set(true);

        watchLeaves();

        assertEquals("[user_connect null, user_disconnect true]", tracked().toString());
        assertFalse(DataLayerListenerService.sDisconnectByUser.get());
    }

    @Test
    public void aWatchConfiguredWithoutANameIsNeitherSavedNorTracked() throws Exception {
        String savedBefore = AppPrefs.getDeviceName();
        watchConnects("");

        assertEquals(savedBefore, AppPrefs.getDeviceName());
        assertEquals("", AppPrefs.getPairedDeviceAddress(app));
        assertEquals("[]", tracked().toString());
    }
}
