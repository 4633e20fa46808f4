package com.torsazo.companion.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;

import companion.misc.ChannelConfig;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.OtaMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ApacheHttpTestRunner;
import standin.FakeWatch;
import testing.MainLooperWaits;
import standin.ReleaseServerStandIn;

/**
 * The watch's system update through the phone: the watch asks over the data layer (FakeWatch on
 * the bound node service, the process-wide client as CompanionApplication.onCreate makes it), the
 * phone asks the OTA server stand-in for the channel in its manifest (UMENG_CHANNEL "overseas")
 * and downloads the ROM for the watch.
 */
@RunWith(ApacheHttpTestRunner.class)
@Config(shadows = {DownloadProvider.class, DownloadProvider.LegacyRequest.class})
public class WatchOtaTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final byte[] ROM = "a watch rom, version 2.1.0".getBytes(StandardCharsets.UTF_8);
    private static final String ROM_URL = "https://ota.vendor.example/files/ticwear/overseas/rom-2.1.0.zip";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private final ReleaseServerStandIn server = new ReleaseServerStandIn(ReleaseServerStandIn.OTA_HOST);
    private ServiceController<WearableService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        // The phone's download provider.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // The paired watch, stored by the setup screens.
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        server.start();
        server.release("ticwear", "overseas", 21, "2.1.0", "Sleep tracking", "rom-2.1.0.zip", ROM);

        // As CompanionApplication.onCreate does.
        ReflectionHelpers.setStaticField(OtaUpdateManager.class, "instance", null);
        OtaUpdateManager.getInstance().init(app);
        MessageDispatcher.registerReceiver("/ota", new OtaMessageReceiver());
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
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(peerConnected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/ota");
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        server.stop();
        MmsHost.nodeListeners.clear();
    }

    /** As DataLayerListenerService hands a watch message on. */
    private void fromWatch(String path, String json) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(7, WATCH_NODE, path,
                json.getBytes(StandardCharsets.UTF_8)), app);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The download status is polled each second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private List<String> downloadReplies() {
        List<String> types = new ArrayList<>();
        for (MessageProto.MessageData message : watch.getMessages()) {
            if ("/ota/ota_download_rep".equals(message.getPath())) {
                JSONObject reply = JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                types.add(reply.getString("type") + (reply.containsKey("progress") ? reply.getIntValue("progress") : ""));
            }
        }
        return types;
    }

    /** The watch's update check, answered; the phone then knows the ROM's md5 and name. */
    private JSONObject checkForTheWatch() throws InterruptedException {
        fromWatch("/ota/ota_update_req", "{\"version\":12}");
        MessageProto.MessageData[] reply = new MessageProto.MessageData[1];
        await(() -> (reply[0] = watch.awaitMessage("/ota/ota_update_rep", 10)) != null);
        return JSON.parseObject(new String(reply[0].getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    public void theWatchsUpdateRequestIsAnsweredWithTheServersReleaseForTheManifestsChannel() throws Exception {
        JSONObject release = checkForTheWatch();

        assertEquals("/api/latest.json?app=ticwear&channel=overseas", server.requests().get(0));
        assertEquals("ticwear", release.getString("app"));
        assertEquals("overseas", release.getString("channel"));
        assertEquals(21, release.getIntValue("number"));
        assertEquals("2.1.0", release.getString("version"));
        assertEquals(ReleaseServerStandIn.md5(ROM), release.getString("md5"));
        assertEquals(ROM_URL, release.getString("url"));
    }

    @Test
    public void anAnswerMissingOneOfItsKeysSendsNoReply() throws Exception {
        JSONObject partial = JSON.parseObject("{\"app\":\"ticwear\",\"channel\":\"overseas\",\"md5\":\"00\","
                + "\"version\":\"2.1.0\",\"number\":21,\"url\":\"" + ROM_URL + "\"}");
        server.serveRaw(partial.toJSONString()); // no description

        fromWatch("/ota/ota_update_req", "{\"version\":12}");
        await(() -> server.requests().size() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(watch.awaitMessage("/ota/ota_update_rep", 500));
    }

    @Test
    public void theRomDownloadsOnWifiReportsProgressAndGoesToTheWatchAsAnAsset() throws Exception {
        checkForTheWatch();
        fromWatch("/ota/ota_download_req", "{\"url\":\"" + ROM_URL + "\"}");

        long id = DownloadProvider.lastId();
        DownloadProvider.ShadowRequest request = DownloadProvider.request(app, id);
        assertEquals(ROM_URL, request.getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertTrue(request.getDestination().getPath().endsWith("/companion/download/ticwear_overseas_2.1.0.zip"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(ROM.length);
        request.setBytesSoFar(ROM.length / 2);
        await(() -> downloadReplies().contains("running50"));

        DownloadProvider.complete(app, id);
        await(() -> downloadReplies().contains("success"));
        MessageProto.DataItemProto[] sent = new MessageProto.DataItemProto[1];
        await(() -> (sent[0] = watch.awaitDataItem("wear:/companion", 10)) != null);
        MessageProto.DataItemProto item = sent[0];
        assertEquals(1, item.assets.length);
        assertEquals("ticwearupdate", item.assets[0].getDataItemKey());
        assertArrayEquals(ROM, watch.awaitAsset(item.assets[0].getId(), 5000));

        // A finished download is reused.
        fromWatch("/ota/ota_download_req", "{\"url\":\"" + ROM_URL + "\"}");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void aRomWhoseMd5DiffersIsNotSentToTheWatch() throws Exception {
        checkForTheWatch();
        fromWatch("/ota/ota_download_req", "{\"url\":\"" + ROM_URL + "\"}");
        server.serveDamagedFiles(true);

        DownloadProvider.complete(app, DownloadProvider.lastId());
        await(() -> downloadReplies().contains("failed"));

        assertNull(watch.awaitDataItem("wear:/companion", 500));
    }

    @Test
    public void aDisabledDownloadProviderOpensItsSettingsScreen() throws Exception {
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        checkForTheWatch();

        fromWatch("/ota/ota_download_req", "{\"url\":\"" + ROM_URL + "\"}");

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.providers.downloads", settings.getDataString());
        assertTrue(ShadowToast.showedToast(app.getString(com.torsazo.companion.R.string.ota_need_enable_downloadmanager)));
        await(() -> downloadReplies().contains("failed"));
    }
}
