package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.log.page.PageTracker;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.analytics.LogConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.LogServerStandIn;
import standin.MqttBrokerStandIn;
import testing.TrackedEvents;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** A screen built on the app's BaseActivity, tracked in the companion module. */
    public static class TrackedScreen extends BaseActivity {
        @Override
        public PageTracker getPageTracker() {
            return CompanionTracker.getInstance().getPageTracker(LogConstants.Module.COMPANION);
        }
    }

    private static final LogServerStandIn server = new LogServerStandIn();
    /** The lines the log server held before this test. */
    private static int before;
    private Application app;

    @Before
    public void startTrackers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As CompanionApplication.onCreate does; the trackers live as long as the process.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        MmsTracker.getInstance().init(TrackerConfigFactory.create(app));
        // The app's start ran TrackingInitializer.init.
        PageNames.register(Collections.<Class<?>, String>singletonMap(TrackedScreen.class, "tracked"));
        server.startRealtime();
        before = TrackedEvents.deliver(server).size();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void screenLifecycleBecomesPageEvents() throws Exception {
        Robolectric.buildActivity(TrackedScreen.class).setup().pause().stop().destroy();

        for (String event : new String[] {"page_create", "page_start", "page_stop", "page_destroy"}) {
            assertEquals(TrackedScreen.class.getName(), single(event).getString("page_name"));
        }
        JSONObject view = single("page_view");
        assertEquals("tracked", view.getString("page"));
        assertEquals("companion", view.getString("module"));
        assertTrue(events("push_msg_clicked").isEmpty());
    }

    @Test
    public void homeScreenClicksBecomeClickEvents() throws Exception {
        CompanionTracker.getInstance().trackEvent("health_entry");
        EventTracker.getInstance().category("fitness").click().page("home").button("health_entrance").track();

        List<JSONObject> clicks = events("click");
        assertEquals("health_entry", clicks.get(0).getString("action"));
        assertEquals("health_entrance", clicks.get(1).getString("button"));
        assertEquals("fitness", clicks.get(1).getString("module"));
    }

    @Test
    public void screenOpenedFromPushTracksThePushClick() throws Exception {
        Intent intent = new Intent(app, TrackedScreen.class)
                .setAction("com.torsazo.companion.action.CHECK_UPDATE").putExtra("from", "push");
        Robolectric.buildActivity(TrackedScreen.class, intent).create();

        JSONObject opened = single("push_msg_clicked");
        assertEquals("com.torsazo.companion.action.CHECK_UPDATE", opened.getString("push_msg_action"));
        assertEquals("push", opened.getString("module"));
    }

    @Test
    public void onlineIntervalIsStoredThenReportedByTheDailyAlarm() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("push_tracker", 0);
        PushTracker.getInstance().onOnline();
        PushTracker.getInstance().onOffline();
        assertEquals(1, new JSONArray(prefs.getString("device_online_time", null)).length());

        fireAlarm("com.torsazo.android.push.LOG_ACTION");

        JSONObject interval = single("mms_status_push").getJSONArray("device_online_time").getJSONObject(0);
        assertTrue(interval.getLongValue("end_time_millis") >= interval.getLongValue("start_time_millis"));
        assertEquals("[]", prefs.getString("device_online_time", null));
    }

    @Test
    public void unreadableStoredIntervalsStartAgain() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("push_tracker", 0);
        prefs.edit().putString("bt_connect_time", "{broken").commit();
        PushTracker.getInstance().onBtConnect();
        PushTracker.getInstance().onBtDisconnect();
        assertEquals(1, new JSONArray(prefs.getString("bt_connect_time", null)).length());
    }

    @Test
    public void cloudSyncReportCarriesItsDayThenMovesToToday() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("cloud_sync_tracker", 0);
        CloudSyncTracker.getInstance().onConnected();
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        prefs.edit().putLong("date", yesterday).commit();
        CloudSyncTracker.getInstance().onMessageSent(new byte[3]);

        fireAlarm("com.torsazo.android.node.cloud.LOG_ACTION");
        fireAlarm("com.torsazo.android.node.cloud.LOG_ACTION");

        JSONObject report = single("mms_status_cloud_sync");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(yesterday)), report.getString("date"));
        assertEquals(3, report.getLongValue("send_msg_bytes"));
        CloudSyncTracker.getInstance().onDisconnected();
    }

    @Test
    public void framesBothWaysOverTheCloudChannelAreCountedInTheDailyReport() throws Exception {
        // The hub is one per process; each test has a new application.
        ReflectionHelpers.setStaticField(MessageHubHolder.class, "messageHub", null);
        MqttBrokerStandIn broker = MqttBrokerStandIn.start();
        MqttClient watch = new MqttClient("tcp://broker.example:14000", "test-watch", new MemoryPersistence());
        // As ChannelHandler.startCs builds and connects it, with the watch's node id known.
        MessageHubChannel channel = new MessageHubChannel(app, IMessageHub.DeviceType.PHONE, "watch-1");
        try {
            BlockingQueue<byte[]> atWatch = new LinkedBlockingQueue<>();
            BlockingQueue<byte[]> atPhone = new LinkedBlockingQueue<>();
            watch.connect();
            watch.subscribe("watch-1", 1, (topic, message) -> atWatch.add(message.getPayload()));
            channel.addReadListener(atPhone::add);
            channel.updatePeerInfo("watch-1", "Watch", "00:11:22:33:44:55");
            channel.start();
            channel.connect("00:11:22:33:44:55");
            for (int i = 0; i < 250 && !channel.isConnected(); i++) {
                Thread.sleep(20);
            }
            assertTrue(channel.send(new byte[3], null));
            assertNotNull(atWatch.poll(5, TimeUnit.SECONDS));
            MessageProto.Message2 frame = new MessageProto.Message2();
            frame.from = "watch-1";
            frame.path = MessageHubChannel.CS_PATH;
            frame.data = new byte[5];
            watch.publish(MessageHubHolder.getMessageHub().getClientId(), MessageProto.Message2.toByteArray(frame), 1, false);
            assertNotNull(atPhone.poll(5, TimeUnit.SECONDS));

            // A day has passed when the daily alarm comes.
            app.getSharedPreferences("cloud_sync_tracker", 0).edit()
                    .putLong("date", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
            fireAlarm("com.torsazo.android.node.cloud.LOG_ACTION");

            JSONObject report = single("mms_status_cloud_sync");
            assertTrue(report.getBooleanValue("use_cs"));
            assertEquals(1, report.getLongValue("send_msg_count"));
            assertEquals(3, report.getLongValue("send_msg_bytes"));
            assertEquals(1, report.getLongValue("receive_msg_count"));
            assertEquals(5, report.getLongValue("receive_msg_bytes"));
        } finally {
            channel.stop();
            watch.disconnect();
            broker.stop();
            // The hub retries its connection for good: stop it, so it cannot push a later test's
            // hub off the broker.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("MessageHubImpl".equals(looper.getThread().getName())) {
                    looper.quit();
                }
            }
        }
    }

    private void fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject single(String event) throws Exception {
        List<JSONObject> found = events(event);
        assertEquals(event, 1, found.size());
        return found.get(0);
    }

    /** The properties of each event of that name the tracking Analytics uploaded during this test. */
    private static List<JSONObject> events(String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> lines = TrackedEvents.deliver(server);
        for (JSONObject line : lines.subList(before, lines.size())) {
            if (event.equals(line.getString("event"))) {
                found.add(line.getJSONObject("properties"));
            }
        }
        return found;
    }
}
