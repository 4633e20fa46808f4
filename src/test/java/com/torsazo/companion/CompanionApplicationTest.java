package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.evernote.android.job.JobManager;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.contacts.FakeContactsAndCallsProvider;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.MessageDispatcher;

import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import java.util.Arrays;
import companion.misc.DataEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.AppPrefs;
import companion.misc.ChannelConfig;
import companion.misc.ContactsLoader;
import companion.misc.DataChangedEvent;
import companion.misc.DataItem2;
import companion.misc.DataItemService;
import companion.misc.DataMap;
import companion.misc.DebugConfig;
import companion.misc.LogManager2;
import companion.misc.SyncSmsRuleJob;
import companion.misc.WearDataEventReceiver;
import companion.misc.WearableListenerBase;
import standin.ConfigServerStandIn;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The process start: Robolectric creates the manifest's CompanionApplication for every test and its
 * onCreate runs; the home build, a second process and the phone config's server states are test
 * subclasses that set up what the process finds before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionApplicationTest {
    private static final String WATCH = "00:11:22:AA:BB:A1";

    private final CompanionApplication app = (CompanionApplication) RuntimeEnvironment.getApplication();
    private static ConfigServerStandIn configServer;
    private static ServiceController<WearableService> wearable;
    private static FakeWatch watch;

    /**
     * The home (domestic) build: R.bool.is_oversea is false. The speech service its start binds is
     * not part of these tests (it stays unbound, so no other test finds its client bound).
     */
    public static class HomeBuild extends CompanionApplication {
        private Resources home;

        @Override
        public void onCreate() {
            shadowOf(this).declareComponentUnbindable(new ComponentName(this, SpeechService.class));
            super.onCreate();
        }

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (home == null && base != null) {
                home = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.is_oversea ? false : super.getBoolean(id);
                    }
                };
            }
            return home != null ? home : base;
        }
    }

    /** The app started in its ":push" process. */
    public static class SecondProcess extends CompanionApplication {
        @Override
        public void onCreate() {
            ShadowApplication.setProcessName(getPackageName() + ":push");
            super.onCreate();
        }
    }

    /** The config server is up and lists this phone's model as a dual-card phone. */
    public static class DualCardModel extends CompanionApplication {
        @Override
        public void onCreate() {
            startConfigServer(null);
            ShadowBuild.setModel("Dual Phone X1");
            configServer.addDualCard("Dual Phone X1");
            super.onCreate();
        }
    }

    /** The config server is up and answers a config without "dual_card". */
    public static class ConfigWithoutDualCard extends CompanionApplication {
        @Override
        public void onCreate() {
            startConfigServer("{\"single_card\":{}}");
            super.onCreate();
        }
    }

    /** The config server is down; the phone is a model that the bundled config lists. */
    public static class ServerDownAssetModel extends CompanionApplication {
        @Override
        public void onCreate() {
            ShadowBuild.setModel("MI 4C");
            super.onCreate();
        }
    }

    /** The paired watch's address is stored and the node service is there when the process starts. */
    public static class PairedWatchStart extends CompanionApplication {
        @Override
        public void onCreate() {
            try {
                attachWatch(this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    private static void startConfigServer(String raw) {
        try {
            configServer = new ConfigServerStandIn().start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (raw != null) {
            configServer.serveRaw(raw);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (configServer != null) {
            configServer.stop();
            configServer = null;
        }
        if (wearable != null) {
            TorsazoClient.destroy();
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
            wearable = null;
        }
        // The process's defaults.
        DebugConfig.setDevelopMode(false);
        LogManager2.setDebug(true);
        if (app instanceof HomeBuild) {
            // The job manager is one per process; each test has a new application.
            Method destroy = JobManager.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(JobManager.instance());
        }
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** A dual-card flag the phone config stored (waits for the request's answer or error). */
    private int storedDualCard() {
        assertTrue(MainLooperWaits.until(() -> settings().contains("dual_card")));
        return settings().getInt("dual_card", -1);
    }

    /** The paired watch (FakeWatch) stored and reachable through the node service, which is bound. */
    private static void attachWatch(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        new ChannelConfig(app).setAddress(WATCH);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch = new FakeWatch("watch-node-a1", "Test Watch");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
    }

    /** The paired watch connected through the node service and the app's client. */
    private void connectWatch() throws Exception {
        attachWatch(app);
        // The start's client was made before the node service was bound here.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        assertTrue(MainLooperWaits.handshake(watch));
    }

    @Test
    @Config(application = PairedWatchStart.class)
    public void theStartsClientBringsTheLinkToTheStoredWatchUp() {
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(TorsazoClient.getInstance().isConnected());
        ChannelConfig config = new ChannelConfig(app);
        assertEquals(WATCH, config.getAddress());
        assertTrue(config.isBtEnabled());
    }

    @Test
    public void theOverseasStartRunsThroughAndEachWatchPathReachesItsReceiver() {
        assertSame(app, CompanionApplication.getInstance());
        assertNotNull(app.appRequestQueue);
        assertNotNull(app.appImageLoader);
        String[][] routes = {
                {"/speech", "SpeechMsgReceiver"}, {"/calendar", "MessageReceiver"},
                {"/action/onebox", "OneBoxActionMessageReceiver"}, {"/query", "QueryMessageReceiver"},
                {"/incomingcall", "IncomingCallMessageReceiver"}, {"/notify", "StreamManagerReceiver"},
                {"/ota", "OtaMessageReceiver"}, {"/taxi", "TaxiMessageReceiver"},
                {"/watchface", "WatchFaceMessageReceiver"}, {"/call", "CallMessageReceiver"},
                {"/companion", "CompanionMessageReceiver"}, {"/health", "HealthDataManager"},
                {"/contact_feature", "ContactSyncReceiver"}, {"/Recorder/play", "RecorderMessageReceiver"},
                {"/wifi", "WifiMessageReceiver"}, {"/sports", "HealthDataManager"},
                {"/news", "NewsMessageReceiver"}, {"/sglocation", "SgLocationReceiver"},
                {"/magic", "MagicMessageReceiver"}, {"/stopwatch", "StopwatchMessageReceiver"},
                {"/setup/msg_units", "UnitsReceiver"}, {"/setup/msg_date_format", "DateFormatReceiver"},
                {"/music_player", "MusicCenterOpener"}, {"/ticpay", "TicPayMessageReceiver"},
                {"/tic_watchface_market", "WatchFaceMarketMessageReceiver"},
                {"/tic_app_store", "AppStoreMessageReceiver"}, {"/tic_lpa_app", "LpaAppMessageReceiver"}};
        // MessageDispatcher names the receiver it hands a message to while debug logging is on (the
        // process's default).
        for (String[] route : routes) {
            String path = route[0] + "/start_test";
            ShadowLog.clear();
            try {
                MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-a1", path, new byte[0]), app);
            } catch (RuntimeException receiverRefusedTheAction) {
                // Only where the message went counts here.
            }
            boolean reached = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageDispatcher")) {
                reached |= item.msg.equals("receiver: " + route[1] + " path: " + path);
            }
            assertTrue(path, reached);
        }
    }

    @Test
    @Config(application = HomeBuild.class)
    public void theHomeStartRunsThroughAndSchedulesTheSmsRuleJob() {
        assertSame(app, CompanionApplication.getInstance());
        assertNotNull(app.appRequestQueue);
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SyncSmsRuleJob.TAG).size());
    }

    @Test
    @Config(application = SecondProcess.class)
    public void aSecondProcessSkipsTheMainProcessSetup() {
        assertSame(app, CompanionApplication.getInstance());
        assertNull(app.appRequestQueue);
        assertFalse(CompanionApplication.isTriggeringNService());
    }

    /** The node service's next start of the app's listener service with that action (5 s at most). */
    private Intent delivery(String action) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                Thread.sleep(20);
            } else if (action.equals(started.getAction())) {
                assertEquals(DataLayerListenerService.class.getName(), started.getComponent().getClassName());
                return started;
            }
        }
        throw new AssertionError("no " + action + " delivery");
    }

    @Test
    public void aWatchMessageRunsItsReceiverOnceAndReachesTheProxysListenersAndAnItemItsDataReceiver() throws Exception {
        connectWatch();
        MessageProxyClient proxy = MessageProxyClient.getInstance();
        proxy.registerMessagePath("/companion", 1);
        List<String> heard = new ArrayList<>();
        proxy.addListener((nodeId, path, data) -> heard.add(nodeId + " " + path));
        List<String> items = new ArrayList<>();
        DataEventTargetReceiver receiver = new DataEventTargetReceiver() {
            @Override
            public boolean canHandleDataEvent(Uri uri) {
                return "/test/dl11".equals(uri.getPath());
            }

            @Override
            public void handleDataEvent(DataEvent event) {
                items.add(event.getDataItem().getUri().getPath());
            }
        };
        DataEventDispatcher.registerReceiver(receiver);
        ServiceController<DataLayerListenerService> listener = Robolectric.buildService(DataLayerListenerService.class).create();
        try {
            watch.injectMessage("/companion/post_intent", "com.example.ONCE".getBytes(StandardCharsets.UTF_8));
            listener.get().onStartCommand(delivery("com.torsazo.android.wearable.MESSAGE_RECEIVED"), 0, 1);
            watch.injectDataItem("wear:/test/dl11", new DataMap().toBytes(), null);
            listener.get().onStartCommand(delivery("com.torsazo.android.wearable.DATA_CHANGED"), 0, 2);

            assertTrue(MainLooperWaits.until(() -> !items.isEmpty() && !heard.isEmpty()));
            int sent = 0;
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                sent += "com.example.ONCE".equals(broadcast.getAction()) ? 1 : 0;
            }
            assertEquals(1, sent);
            assertEquals(Arrays.asList("watch-node-a1 /companion/post_intent"), heard);
            assertEquals(Arrays.asList("/test/dl11"), items);
        } finally {
            DataEventDispatcher.removeReceiver(receiver);
            listener.destroy();
        }
    }

    @Test
    @Config(application = DualCardModel.class)
    public void aModelTheConfigServerListsIsStoredAsDualCard() {
        assertEquals(1, storedDualCard());
    }

    @Test
    @Config(application = ServerDownAssetModel.class)
    public void withTheConfigServerDownTheBundledConfigDecides() {
        assertEquals(1, storedDualCard());
    }

    @Test
    @Config(application = ConfigWithoutDualCard.class)
    public void aConfigWithoutDualCardStoresNoDualCard() {
        assertEquals(0, storedDualCard());
    }

    /** The contacts provider, counting the contact reads (when, on the test clock). */
    public static class CountingContacts extends FakeContactsAndCallsProvider {
        static final List<Long> reads = Collections.synchronizedList(new ArrayList<Long>());

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPathSegments().get(0).equals("contacts")) {
                reads.add(SystemClock.uptimeMillis());
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    private void addContact(long id, String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    @Test
    public void twoContactChangesASecondApartReloadTheContactsOnceTwoSecondsAfterTheSecond() {
        // The start's own load runs first on the loader's thread; one more load waits for it.
        final boolean[] loaded = {false};
        ContactsLoader.getInstance().load(false, contacts -> loaded[0] = true);
        assertTrue(MainLooperWaits.until(() -> loaded[0]));
        CountingContacts.reads.clear();
        Robolectric.setupContentProvider(CountingContacts.class, ContactsContract.AUTHORITY);
        long start = SystemClock.uptimeMillis();

        addContact(1, "Ada", "555-0101");
        idleFor(1000);
        addContact(2, "Bob", "555-0202");
        idleFor(1999);
        assertTrue(CountingContacts.reads.isEmpty());
        idleFor(1);
        assertTrue(MainLooperWaits.until(() -> ContactsLoader.getInstance().getContactList().size() == 2));
        idleFor(5000);

        assertEquals(Collections.singletonList(start + 3000), CountingContacts.reads);
        assertEquals(java.util.Arrays.asList("555-0101", "555-0202"), ContactsLoader.getInstance().getContactList());
    }

    @Test
    public void appExitReleasesTheContactsLoader() {
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.AUTHORITY_URI).size());

        app.appExit();

        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.AUTHORITY_URI).isEmpty());
    }

    /**
     * DataLayerListenerService's data path (onDataChanged hands the items to DataEventDispatcher);
     * the service itself cannot be made until the classes of its connect handling are in.
     */
    public static class DataListener extends WearableListenerBase {
        @Override
        public void onDataChanged(DataChangedEvent events) {
            DataEventDispatcher.dispatchDataEvent(events, getApplicationContext());
        }
    }

    @Test
    public void theWatchsInfoItemGivesTheModelAndVersionThatAppPrefsReturns() throws Exception {
        connectWatch();
        DataMap info = new DataMap();
        info.putString(WearDataEventReceiver.KEY_MODEL, "Watch S2");
        info.putLong(WearDataEventReceiver.KEY_VERSION_NUMBER, 5124L);
        info.putBoolean(WearDataEventReceiver.KEY_HAS_NFC, true);
        info.putString(WearDataEventReceiver.KEY_DEVICE_NAME, "Watch S2 A1B2");
        watch.injectDataItem("wear:" + WearDataEventReceiver.PATH, info.toBytes(), null);
        Intent delivery = null;
        for (long end = System.currentTimeMillis() + 5000; delivery == null && System.currentTimeMillis() < end; ) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && "com.torsazo.android.wearable.DATA_CHANGED".equals(started.getAction())) {
                delivery = started;
            }
        }
        assertNotNull(delivery);

        Robolectric.buildService(DataListener.class).create().get().onStartCommand(delivery, 0, 1);

        assertTrue(MainLooperWaits.until(() -> "Watch S2".equals(AppPrefs.getWearModel())));
        assertEquals(5124L, AppPrefs.getWearVersionNumber());
        assertTrue(AppPrefs.hasNfcFeature());
        assertEquals("Watch S2 A1B2", AppPrefs.getDeviceName());
    }

    @Test
    public void pluggingAWiredHeadsetUpdatesTheWatchsHeadsetItem() throws Exception {
        connectWatch();

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));

        DataMap[] state = new DataMap[1];
        assertTrue(MainLooperWaits.until(() -> {
            for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
                if (item.content.getPath().equals("wear:/incomingcall/incoming_call/headset_state")) {
                    state[0] = DataMap.parse(item.content.getData());
                }
            }
            return state[0] != null;
        }));
        assertEquals(1, state[0].getInt("wiredHeadsetState"));
        assertEquals(0, state[0].getInt("btHeadsetState"));
    }

    @Test
    public void turningDevelopModeOnTurnsTheDebugFlagsOn() {
        AppPrefs.setDevelopMode(app, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DebugConfig.enabled);
        assertTrue(LogManager2.isDebug());
    }

    @Test
    public void withNServiceUnboundTheTriggerBroadcastGoesOutFortySecondsAfterStart() {
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.torsazo.companion.ACTION_TRIGGER_NSERVICE"));
        assertTrue(CompanionApplication.isTriggeringNService());

        idleFor(39999);
        assertTrue(heard.isEmpty());
        assertTrue(CompanionApplication.isTriggeringNService());
        idleFor(1);

        assertEquals(Collections.singletonList("com.torsazo.companion.ACTION_TRIGGER_NSERVICE"), heard);
        assertFalse(CompanionApplication.isTriggeringNService());
    }
}
