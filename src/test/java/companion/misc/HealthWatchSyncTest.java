package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Messenger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApacheHttpTestRunner;
import standin.FakeWatch;
import testing.MainLooperWaits;
import standin.FitnessServerStandIn;

/**
 * The health sync with a connected watch: its messages come through MessageDispatcher with "/health"
 * registered as CompanionApplication does, what the phone sends is read from the FakeWatch, and the
 * fitness stand-in answers.
 */
@RunWith(ApacheHttpTestRunner.class)
public class HealthWatchSyncTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final String PULL = "/health/cmd_wear_pull_from_phone";
    private static final String PUSH = "/health/cmd_new_wear_push_to_phone";

    private final FitnessServerStandIn server = new FitnessServerStandIn();
    private final List<SyncResults.Result> results = new ArrayList<>();
    private Application app;
    private FakeWatch watch;
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What CompanionApplication.onCreate does for this part.
        AppContext.init(app);
        FlowManager.init(app);
        HealthDataManager.init(app);
        MessageDispatcher.registerReceiver("/health", HealthDataManager.getInstance());
        HealthDataSync.getInstance().clearPendingRequests();
        server.start();
        // The watch, paired and connected through the node service and the client API, as
        // CompanionApplication.onCreate's TorsazoClient.init brings it up.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch = new FakeWatch(WATCH_NODE, "Test Watch");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
        setWatchConnected(true);
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect and disconnect. */
    private static void setWatchConnected(boolean connected) {
        TransmitionClient.getInstance().setIsConnected(connected);
    }

    @After
    public void tearDown() throws Exception {
        setWatchConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        server.stop();
        MessageDispatcher.removeReceiver("/health");
        HealthDataManager.release();
    }

    private void fromWatch(String path, Object payload) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE, path,
                JSON.toJSONBytes(payload)), app);
    }

    /** The payloads the watch got on path, once there are count of them. */
    private List<JSONObject> toWatch(final String path, final int count) throws Exception {
        final List<JSONObject> found = new ArrayList<>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found.clear();
                for (MessageProto.MessageData message : watch.getMessages()) {
                    if (path.equals(message.getPath())) {
                        found.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                    }
                }
                return found.size() >= count;
            }
        });
        assertEquals(count, found.size());
        return found;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the command the app just started, as Android would start DataSyncService. */
    private void runStartedCommand() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!DataSyncService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(DataSyncService.class, intent).create().startCommand(0, 1);
    }

    private Messenger replyTo() {
        return new Messenger(new SyncResults.Callback() {
            @Override
            public void onSyncResult(SyncResults.Result result) {
                results.add(result);
            }
        });
    }

    private static Recorder.Item item(int time, int value) {
        return new Recorder.Item(time, value);
    }

    @Test
    public void watchPushIsMergedSettingsSavedAndAcked() throws Exception {
        int morning = HealthDatabaseTest.at(1, 8);
        int noon = HealthDatabaseTest.at(1, 12);
        Recorder push = new Recorder();
        push.messageId = 42;
        push.goal = 9000;
        push.health_count_start = 7;
        push.obtainSteps().add(item(morning, 500));
        push.obtainSteps().add(item(noon, 300));
        push.obtainTimeList().add(item(morning, 6));
        push.obtainTimeList().add(item(noon, 3));
        push.distances = new ArrayList<>();
        push.distances.add(item(morning, 400));
        push.distances.add(item(noon, 650));
        push.cals = new ArrayList<>();
        push.cals.add(item(morning, 20));
        push.cals.add(item(noon, 31));

        fromWatch(PUSH, push);

        assertEquals(42L, toWatch(PUSH, 1).get(0).getLongValue("messageId"));
        SportDataSource store = SportDataSourceProvider.get();
        List<HealthSection> sections = new ArrayList<>(store.getSportItems());
        assertEquals(2, sections.size());
        assertEquals(morning, sections.get(0).time);
        assertEquals(500, sections.get(0).steps);
        assertEquals(3, sections.get(1).exercise);
        // One summary for the day, with its latest readings; unsynced like the sections.
        List<HealthSummary> summaries = new ArrayList<>(store.getDetailItems());
        assertEquals(1, summaries.size());
        assertEquals(noon, summaries.get(0).time);
        assertEquals(650, summaries.get(0).distance);
        assertEquals(31f, summaries.get(0).calorie, 0f);
        assertEquals(9000, AccountManager.getInstance(app).getStepGoal());
        assertEquals(7, AccountManager.getInstance(app).getActiveHourStart());
    }

    @Test
    public void watchRequestFirstPullsFromTheServerThenGetsTodaysSections() throws Exception {
        HealthCloudSyncTest.signIn(app, "tok-w");
        long today = HealthDatabaseTest.at(0, 0) * 1000L;
        server.addPoint("tok-w", "step_count", today, today + 1800000, 777);
        server.addPoint("tok-w", "exercise", today, today + 1800000, 9);

        fromWatch(PULL, new JSONObject());

        // Once after the pull, once for the request.
        List<JSONObject> sent = toWatch(PULL, 2);
        JSONObject recorder = sent.get(1);
        assertTrue(recorder.getLongValue("messageId") > 0);
        assertEquals(777, recorder.getJSONArray("steps").getJSONObject(0).getIntValue("value"));
        assertEquals(9, recorder.getJSONArray("time_list").getJSONObject(0).getIntValue("value"));
        assertEquals("GET", server.requests().get(server.requests().size() - 1).method);
        assertEquals(1, app.getSharedPreferences("health", 0).getInt("pull", 0));
    }

    @Test
    public void watchRequestWithoutTokenGetsErrCodeThreeThenTheLocalData() throws Exception {
        HealthCloudSyncTest.signIn(app, null);
        SportDataSourceProvider.get().saveSportItem(HealthCloudSyncTest.section(HealthDatabaseTest.at(0, 0), 40, 1), false);

        fromWatch(PULL, new JSONObject());

        List<JSONObject> sent = toWatch(PULL, 2);
        assertEquals(3, sent.get(0).getIntValue("err_code"));
        assertEquals(40, sent.get(1).getJSONArray("steps").getJSONObject(0).getIntValue("value"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void pushWithWatchConnectedWaitsForTheWatchAndIsAnsweredOnce() throws Exception {
        HealthCloudSyncTest.signIn(app, "tok-p");
        DataSyncService.sendCommand(app, DataSyncService.CMD_PUSH_CLOUD, replyTo());
        runStartedCommand();
        DataSyncService.sendCommand(app, DataSyncService.CMD_PUSH_CLOUD, replyTo());
        runStartedCommand();
        toWatch("/health/cmd_wear_push_to_phone", 2);
        assertTrue(results.isEmpty());

        int yesterday = HealthDatabaseTest.at(1, 9);
        Recorder push = new Recorder();
        push.messageId = 7;
        push.obtainSteps().add(item(yesterday, 1000));
        push.obtainTimeList().add(item(yesterday, 12));
        fromWatch(PUSH, push);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).success);
        assertEquals(0, results.get(0).errorCode);
        assertEquals(2, server.points("tok-p").size());
        assertTrue(SportDataSourceProvider.get().getSportItems().isEmpty());
    }

    @Test
    public void pushAnsweredAfterAnEmptyWatchPushGivesZeroWithNoRequest() throws Exception {
        HealthCloudSyncTest.signIn(app, "tok-e");
        DataSyncService.sendCommand(app, DataSyncService.CMD_PUSH_CLOUD, replyTo());
        runStartedCommand();
        toWatch("/health/cmd_wear_push_to_phone", 1);

        fromWatch(PUSH, new Recorder());

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(0, results.get(0).errorCode);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void fullPullAsksTheWatchAndStoresTheServersYearAsSynced() throws Exception {
        HealthCloudSyncTest.signIn(app, "tok-f");
        long day = HealthDatabaseTest.at(3, 10) * 1000L;
        server.addPoint("tok-f", "step_count", day, day + 1800000, 2400);
        server.addPoint("tok-f", "exercise", day, day + 1800000, 20);
        server.addPoint("tok-f", "distance", day, day, 1800);
        server.addPoint("tok-f", "calorie", day, day, 95);

        // HealthCenterActivity / HealthActivity onResume; MainActivity's HealthDataSync.sync does the same.
        HealthDataSync.startFullPull(app);
        runStartedCommand();

        toWatch("/health/cmd_wear_push_to_phone", 1);
        assertNotNull(watch.awaitMessage(CompanionBridge.PATH_SPORTS_SYNC, 5000));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getSharedPreferences("health", 0).getInt("pull", 0) == 1;
            }
        });
        assertEquals(1, app.getSharedPreferences("health", 0).getInt("pull", 0));
        assertEquals("POST", server.requests().get(0).method);
        assertEquals("/v1/users/me/data_sources/derived:com.torsazo.fitness/data_sets/",
                server.requests().get(1).path.replaceFirst("\\d+-\\d+$", ""));
        SportDataSource store = SportDataSourceProvider.get();
        List<HealthSection> sections = new ArrayList<>(store.querySportItems(0, Integer.MAX_VALUE));
        assertEquals(1, sections.size());
        assertEquals(2400, sections.get(0).steps);
        assertEquals(20, sections.get(0).exercise);
        List<HealthSummary> summaries = new ArrayList<>(store.queryDetailItems(0, Integer.MAX_VALUE));
        assertEquals(1800, summaries.get(0).distance);
        // Stored as synced: nothing is left to push.
        assertFalse(UnsentDataTracker.hasUnsentData());
    }

    @Test
    public void failedPullKeepsAnEarlierPullFlag() throws Exception {
        HealthCloudSyncTest.signIn(app, "tok-x");
        app.getSharedPreferences("health", 0).edit().putInt("pull", 1).commit();
        server.answer("GET", 500, "{}");

        DataSyncService.start(app);
        runStartedCommand();

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().size() >= 2;
            }
        });
        Thread.sleep(200);
        assertEquals("GET", server.requests().get(1).method);
        assertEquals(1, app.getSharedPreferences("health", 0).getInt("pull", 0));
    }

    @Test
    public void goalAndActiveHourStartGoToTheWatch() throws Exception {
        // ProfileDetailActivity's step-goal and active-hour dialogs.
        DataSyncService.sendGoal(app, 10000);
        runStartedCommand();
        // Each command has its own IntentService worker here: the goal arrives before the next starts.
        toWatch(PULL, 1);
        DataSyncService.sendHealthCountStart(app, 9);
        runStartedCommand();

        List<JSONObject> sent = toWatch(PULL, 2);
        assertEquals(10000, sent.get(0).getIntValue("goal"));
        assertEquals(9, sent.get(1).getIntValue("health_count_start"));
    }
}
