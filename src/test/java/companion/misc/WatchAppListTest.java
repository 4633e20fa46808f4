package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import standin.FakeWatch;
import standin.RecognitionServerStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The watch's app lists: the list the phone asks for, answered by pushing and removing wear apps,
 * and the list the watch syncs for speech; the watch is FakeWatch, connected through
 * WearableService and the process-wide TorsazoClient.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppListTest {
    private static final String WATCH = "00:11:22:33:44:A4";
    private static final String WATCH_NODE = "watch-node-apps";
    private static final String GOOGLE_ONLY = "com.example.gwear";
    private static final String WEAR_APP = "com.example.wearapp";
    private static final int WEARABLE_XML = 0x7f100001;
    private static final int RAW_APK = 0x7f0e0001;

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    @Test
    public void theWatchsAppListRemovesItsAppsThatOnlyDeclareTheGoogleWearResource() throws Exception {
        // A phone app whose wear APK is declared only for Google's wear app; compat mode is off.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.wearable.beta.app", 0x7f0f0001);
        installUserApp(GOOGLE_ONLY, metaData);

        // As MainActivity's drawer item sync_app asks.
        AppListSyncReceiver.getInstance().requestAppList();
        assertTrue(MainLooperWaits.until(() -> watch.awaitMessage("/apks/getapplist", 0) != null));
        assertEquals("ss", new String(watch.awaitMessage("/apks/getapplist", 0).getPayload(), StandardCharsets.UTF_8));

        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE, "/apks/sendapplist",
                (GOOGLE_ONLY + ":com.example.watchonly").getBytes(StandardCharsets.UTF_8)), app);
        Intent sync = started(new ComponentName(app, PackageUpdateService.class));
        assertEquals("com.torsazo.companion.SYNC_PACKAGE", sync.getAction());
        Robolectric.buildService(PackageUpdateService.class, sync).create().startCommand(0, 1);

        DataMap removed = DataMap.fromByteArray(sentToWatch("wear:/package_manager/package/" + GOOGLE_ONLY).getData());
        assertEquals(1, removed.getInt("status"));
        assertNotNull(removed.getDataMap("wearables").getDataMap(GOOGLE_ONLY));
        // The app the phone does not have is left alone.
        assertNull(watch.awaitDataItem("wear:/package_manager/package/com.example.watchonly", 0));
    }

    /**
     * Does what DataLayerListenerService.onDataChanged does; that service cannot be made until the
     * classes its connect handling names are in, so this one takes its deliveries.
     */
    public static class DataListener extends WearableListenerBase {
        @Override
        public void onDataChanged(DataChangedEvent events) {
            DataEventDispatcher.dispatchDataEvent(events, getApplicationContext());
        }
    }

    @Test
    public void theWatchsSpeechAppListReachesTheSpeechService() throws Exception {
        RecognitionServerStandIn server = new RecognitionServerStandIn().start();
        SpeechService speech = startSpeechService();
        ServiceController<DataListener> listener = null;
        SyncAppsEventReceiver receiver = new SyncAppsEventReceiver();
        // As CompanionApplication.onCreate registers it.
        DataEventDispatcher.registerReceiver(receiver);
        try {
            listener = Robolectric.buildService(DataListener.class).create();
            DataMap apps = new DataMap();
            ArrayList<DataMap> list = new ArrayList<>();
            for (String name : new String[] {"Music", "Weather"}) {
                DataMap app = new DataMap();
                app.putString("name", name);
                list.add(app);
            }
            apps.put("key_apps", list);
            watch.injectDataItem("/speech_data_sync/sync_apps", apps.toBytes(), null);
            listener.get().onStartCommand(delivery("com.torsazo.android.wearable.DATA_CHANGED"), 0, 1);

            assertTrue(MainLooperWaits.until(() -> Arrays.asList("Music", "Weather")
                    .equals(server.vocabulary(app.getPackageName(), "apps"))));
        } finally {
            DataEventDispatcher.removeReceiver(receiver);
            if (listener != null) {
                listener.destroy();
            }
            speech.onDestroy();
            server.stop();
        }
    }

    @Test
    public void anAddedAppsWearApkGoesToTheWatchAndARemovedOneIsTakenBack() throws Exception {
        byte[] apk = "wear apk of com.example.wearapp".getBytes(StandardCharsets.UTF_8);
        Bundle metaData = new Bundle();
        metaData.putInt("com.torsazo.ticwear.app", WEARABLE_XML);
        installUserApp(WEAR_APP, metaData);
        wearApkResources(WEAR_APP, apk);

        // As receiver.AppSyncReceiver retargets the system's package broadcasts.
        runPackageUpdate(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WEAR_APP)));
        MessageProto.DataItemProto pushed = sentToWatch("wear:/package_manager/package/" + WEAR_APP);
        DataMap item = DataMap.fromByteArray(pushed.getData());
        assertEquals(0, item.getInt("status"));
        assertEquals("42|1000", item.getString("fingerprint"));
        assertEquals(1, pushed.assets.length);
        assertEquals("wearables/" + WEAR_APP + "/apk", pushed.assets[0].getDataItemKey());
        assertArrayEquals(apk, watch.awaitAsset(pushed.assets[0].getId(), 5000));

        runPackageUpdate(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + WEAR_APP)));
        assertTrue(MainLooperWaits.until(() -> {
            fireFlushAlarm();
            MessageProto.DataItemProto now = watch.awaitDataItem("wear:/package_manager/package/" + WEAR_APP, 0);
            return DataMap.fromByteArray(now.getData()).getInt("status") == 1;
        }));
    }

    @Test
    public void inCompatModeTheGoogleWearApkIsPushedAndNotRemoved() throws Exception {
        byte[] apk = "google wear apk".getBytes(StandardCharsets.UTF_8);
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.wearable.beta.app", WEARABLE_XML);
        installUserApp(GOOGLE_ONLY, metaData);
        wearApkResources(GOOGLE_ONLY, apk);
        PackageUpdateService.setCompatMode(true).await();

        Intent sync = new Intent("com.torsazo.companion.SYNC_PACKAGE").putExtra("watch_app_list", GOOGLE_ONLY);
        runPackageUpdate(sync);

        MessageProto.DataItemProto pushed = sentToWatch("wear:/package_manager/package/" + GOOGLE_ONLY);
        assertEquals(0, DataMap.fromByteArray(pushed.getData()).getInt("status"));
        assertArrayEquals(apk, watch.awaitAsset(pushed.assets[0].getId(), 5000));
    }

    @Test
    public void onlyTheExactSyncAppsPathIsHandled() {
        SyncAppsEventReceiver receiver = new SyncAppsEventReceiver();
        assertTrue(receiver.canHandleDataEvent(Uri.parse("wear://" + WATCH_NODE + "/speech_data_sync/sync_apps")));
        assertFalse(receiver.canHandleDataEvent(Uri.parse("wear://" + WATCH_NODE + "/speech_data_sync/sync_apps/more")));
        assertFalse(receiver.canHandleDataEvent(Uri.parse("wear://" + WATCH_NODE + "/speech_data_sync/contacts")));
    }

    /** The speech service as SpeechClientManager starts it in the home build, uploading its lists. */
    private SpeechService startSpeechService() {
        final Resources base = app.getResources();
        final Resources home = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == com.torsazo.companion.R.bool.is_oversea ? false : super.getBoolean(id);
            }
        };
        SpeechService speech = ServiceController.of(new SpeechService() {
            @Override
            public Resources getResources() {
                return home;
            }
        }, new Intent(app, SpeechService.class)).create().get();
        Intent bind = new Intent(app, SpeechService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SpeechService.class), speech.onBind(bind));
        Bundle params = new Bundle();
        params.putString("params_key_appkey", "app-key");
        params.putBoolean("params_key_enable_online", true);
        params.putString("params_key_work_folder", work.getRoot().getPath());
        speech.enableUserInfoUpload();
        speech.initialize(params);
        return speech;
    }

    private void installUserApp(String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        info.versionCode = 42;
        info.lastUpdateTime = 1000;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The node service's next start of the app's listener service with action (5 s at most). */
    private Intent delivery(String action) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else if (action.equals(intent.getAction())) {
                assertEquals(new ComponentName(app, DataLayerListenerService.class), intent.getComponent());
                return intent;
            }
        }
        throw new AssertionError("no " + action + " delivery");
    }

    /** The next start of that service. */
    private Intent started(ComponentName service) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (service.equals(intent.getComponent())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    /** PackageUpdateService run with intent on its worker thread, as the system starts it. */
    private void runPackageUpdate(Intent intent) {
        intent.setClass(app, PackageUpdateService.class);
        Robolectric.buildService(PackageUpdateService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The app's resources as the package manager gives them: the meta-data's XML names its wear
     * APK as the raw resource "wear_apk".
     */
    private void wearApkResources(final String packageName, final byte[] apk) {
        Resources base = app.getResources();
        ShadowPackageManager.resources.put(packageName, new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                assertEquals(WEARABLE_XML, id);
                return xml("<wearableApp package=\"" + packageName + "\"><versionCode>1</versionCode>"
                        + "<rawPathResId>wear_apk</rawPathResId></wearableApp>");
            }

            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return "wear_apk".equals(name) && "raw".equals(type) && packageName.equals(pkg) ? RAW_APK : 0;
            }

            @Override
            public InputStream openRawResource(int id) {
                assertEquals(RAW_APK, id);
                return new ByteArrayInputStream(apk);
            }
        });
    }

    /** An XmlResourceParser over the text, as a compiled XML resource of another app reads. */
    private static XmlResourceParser xml(String text) {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                    new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> "close".equals(method.getName())
                            ? null : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
        } catch (XmlPullParserException e) {
            throw new AssertionError(e);
        }
    }

    private void fireFlushAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
    }

    /** An item the app put: it is not urgent, so it goes with the queue's flush alarm. */
    private MessageProto.DataItemProto sentToWatch(String path) {
        assertTrue(path, MainLooperWaits.until(() -> {
            fireFlushAlarm();
            return watch.awaitDataItem(path, 0) != null;
        }));
        return watch.awaitDataItem(path, 0);
    }
}
