package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.wear.util.WearPathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The client API as MainActivity and ConnectDeviceFragment use it: a TorsazoApiClient with
 * SettingsStore.API, bound to the WearableService of this process, with FakeWatch on the socket
 * the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableClientApiTest.ShadowWatchDevice.class)
public class WearableClientApiTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final ConnectionConfiguration WATCH_CONFIG =
            new ConnectionConfiguration("Test Watch", WATCH, 1, 5002, true);

    /** Hands the RFCOMM socket the app opens to the watch of the test; none: the connect fails. */
    @Implements(BluetoothDevice.class)
    public static class ShadowWatchDevice extends ShadowBluetoothDevice {
        static FakeWatch watch;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (watch == null) {
                shadow.setConnectException(new IOException("no watch in range"));
            } else {
                watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
                watch = null;
            }
            return socket;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final NodeApi.NodeListener peers = new NodeApi.NodeListener() {
        @Override
        public void onPeerConnected(Node peer) {
            heard.add("connected " + peer.getId());
        }

        @Override
        public void onPeerDisconnected(Node peer) {
            heard.add("disconnected " + peer.getId());
        }
    };
    private ServiceController<WearableService> service;
    private TorsazoApiClient client;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        new ChannelConfig(app).setCsEnabled(false);
    }

    @After
    public void tearDown() {
        if (client != null) {
            SettingsStore.peerManager.removeListener(client, peers);
            client.disconnect();
        }
        if (service != null) {
            service.destroy();
        }
        watch.close();
        ShadowWatchDevice.watch = null;
        MmsHost.nodeListeners.clear();
        MmsHost.dataListeners.clear();
    }

    /** WearableService runs; bindService reaches its binder; the client connects. */
    private void bindClient() {
        service = Robolectric.buildService(WearableService.class).create();
        // The node service has looked at its (empty) configuration before the test sets one.
        shadowOf(channelLooper()).idle();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WearableService.class),
                service.get().onBind(new Intent(app, WearableService.class)));
        client = new TorsazoApiClient.Builder(app).addApi(SettingsStore.API).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
    }

    /** As the setup screens do: the watch's configuration through the pairing API. */
    private void connectWatch() throws InterruptedException {
        ShadowWatchDevice.watch = watch;
        assertTrue(SettingsStore.peerManager.addListener(client, peers).await().isSuccess());
        assertTrue(SettingsStore.pairingFlagStore.setConfiguration(client, WATCH_CONFIG).await().isSuccess());
        assertTrue(MainLooperWaits.handshake(watch));
        assertEquals("connected " + WATCH_NODE, next());
    }

    private static Looper channelLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ChannelHandler".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                return looper;
            }
        }
        throw new AssertionError("no ChannelHandler thread");
    }

    /** What a listener heard next on the client looper. */
    private Object next() throws InterruptedException {
        for (int i = 0; i < 250 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard.poll();
    }

    @Test
    public void nodesAreTheWatchNearbyAndTheLocalNode() throws Exception {
        bindClient();
        connectWatch();

        ConnectedResult.Result nodes = SettingsStore.NODE_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS);
        assertTrue(nodes.getStatus().isSuccess());
        assertEquals(1, nodes.getNodes().size());
        assertEquals(WATCH_NODE, nodes.getNodes().get(0).getId());
        assertTrue(nodes.getNodes().get(0).isNearby());
        assertEquals(NodeService.getLocalNodeId(), nodes.getNode().getId());
        ConnectedResult.LocalNodeResult local =
                (ConnectedResult.LocalNodeResult) SettingsStore.NODE_API.getLocalNode(client).await();
        assertEquals(watch.getAppNode().getNodeId(), local.getNode().getId());

        watch.close();
        assertEquals("disconnected " + WATCH_NODE, next());
        assertTrue(WearableApis.nodeApi.getConnectedNodes(client).await().getConnectedNodes().isEmpty());
        assertTrue(SettingsStore.nodeRegistrar.removeListener(client, peers).await().isSuccess());
        assertTrue(MmsHost.nodeListeners.isEmpty());
    }

    @Test
    public void dataItemsArePutListedReadAndDeleted() throws Exception {
        bindClient();
        connectWatch();

        DataMapRequest request = PutDataMapRequest.create("/test/map");
        request.getDataMap().put("title", "hello");
        request.getDataMap().put("ids", new long[] {1, 2});
        DataApi.DataItemResult put = SettingsStore.dataApi.putDataItem(client, request.asRequest().setUrgent()).await();
        assertTrue(put.getStatus().isSuccess());
        assertNotNull(watch.awaitDataItem("wear:/test/map", 5000));

        DataItemBuffer items = SettingsStore.DATA_API.getDataItems(client).await(5, TimeUnit.SECONDS);
        assertEquals(1, items.getCount());
        DataItem item = items.get(0);
        assertEquals(WearPathUtils.wearUri(NodeService.getLocalNodeId(), "/test/map"), item.getUri());
        assertEquals(request.getDataMap(), DataMapItem.fromDataItem(item).getDataMap());
        assertEquals(put.getDataItem().getUri(),
                SettingsStore.dataApi.getDataItem(client, item.getUri()).await().getDataItem().getUri());

        assertTrue(SettingsStore.dataApi.deleteDataItems(client, item.getUri()).await().isSuccess());
        for (int i = 0; i < 250 && !watch.awaitDataItem("wear:/test/map", 0).getDeleted(); i++) {
            Thread.sleep(20);
        }
        assertTrue(watch.awaitDataItem("wear:/test/map", 0).getDeleted());
        assertEquals(0, SettingsStore.dataApi.getDataItems(client).await().getCount());
        assertNull(SettingsStore.dataApi.getDataItem(client, item.getUri()).await().getDataItem());
    }

    @Test
    public void anAssetOfAnItemOpensAsItsBytes() throws Exception {
        bindClient();
        byte[] recording = new byte[3000];
        for (int i = 0; i < recording.length; i++) {
            recording[i] = (byte) (i * 13);
        }
        DataMapRequest request = DataMapRequest.create("/voice_recorder/a");
        request.getDataMap().putAsset("file", Asset.createFromBytes(recording));
        SettingsStore.dataStore.send(client, request.asRequest()).await();

        DataItem item = SettingsStore.dataApi.getDataItems(client).await().get(0);
        Asset asset = DataMapItem.fromDataItem(item).getDataMap().getAsset("file");
        DataApi.GetFdForAssetResult opened = SettingsStore.dataApi.getFdForAsset(client, asset).await();
        assertTrue(opened.getStatus().isSuccess());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = opened.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        assertArrayEquals(recording, read.toByteArray());
        assertFalse(SettingsStore.dataApi.getFdForAsset(client, Asset.createFromRef("absent")).await()
                .getStatus().isSuccess());
    }

    @Test
    public void messagesReachTheWatchAndItsMessagesTheListeners() throws Exception {
        // The app's listener service takes MESSAGE_RECEIVED, as the manifest declares it.
        ServiceInfo listener = new ServiceInfo();
        listener.packageName = app.getPackageName();
        listener.name = "com.torsazo.watch.DataLayerListenerService";
        listener.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(listener);
        IntentFilter filter = new IntentFilter("com.torsazo.android.wearable.MESSAGE_RECEIVED");
        filter.addDataScheme("wear");
        shadowOf(app.getPackageManager()).addIntentFilterForService(
                new ComponentName(app.getPackageName(), listener.name), filter);
        bindClient();
        connectWatch();

        MessageApi.MessageResult sent = SettingsStore.MESSAGE_API.sendMessage(client, "default",
                "/setup/msg_sync_settings", new byte[] {4, 2}).await();
        assertTrue(sent.getStatus().isSuccess());
        assertEquals(sent.getRequestId(), watch.awaitMessage("/setup/msg_sync_settings", 5000).getRequestId());

        MessageApi.MessageListener messages = new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent event) {
                heard.add(event);
            }
        };
        assertTrue(SettingsStore.MESSAGE_API.addListener(client, messages).await().isSuccess());
        watch.injectMessage("/companion/sync_wear_battery", new byte[] {80});
        MessageEvent event = (MessageEvent) next();
        assertEquals("/companion/sync_wear_battery", event.getPath());
        assertArrayEquals(new byte[] {80}, event.getData());
        assertEquals(WATCH_NODE, event.getSourceNodeId());
        assertTrue(SettingsStore.messageRegistrar.removeListener(client, messages).await().isSuccess());
    }

    @Test
    public void withNoWatchAMessageAnswersAFailure() {
        bindClient();
        MessageApi.MessageResult sent = SettingsStore.sender.send(client, "xxx", "/datetime/time_changed",
                new byte[] {1}).await();
        assertEquals(WearableApiImpl.ST_NOT_CONNECTED, sent.getStatus());
        assertEquals(-1, sent.getRequestId());
    }

    @Test
    public void anEmptyConfigurationKeepsTheWatchThatWasSet() throws Exception {
        bindClient();
        connectWatch();

        // TorsazoClient.onConnected on every app start.
        assertTrue(SettingsStore.pairingFlagStore.setConnectionConfig(client,
                new ConnectionConfiguration("", "", 1, 5002, true)).await().isSuccess());
        StatusResult.ConfigResult config = (StatusResult.ConfigResult) SettingsStore.CONFIG_API.getConfig(client).await();
        assertEquals("Test Watch", config.getConfig().getName());
        assertEquals(WATCH, config.getConfig().getAddress());
        assertEquals(WATCH, SettingsStore.PAIRING_FLAGS.getConnectionConfig(client)
                .await(5, TimeUnit.SECONDS).getConfiguration().getAddress());
        StatusResult.Data status = WearableApis.pairingFlagStore.queryStatus(client).await();
        assertEquals("Test Watch", status.getData().getDeviceName());
        assertTrue(status.getData().isConnected());
        assertTrue(ChannelHandler.getInstance().isConnected());
    }

    @Test
    public void aDisconnectDropsTheLinkAndItStaysDown() throws Exception {
        bindClient();
        connectWatch();

        assertTrue(SettingsStore.CONNECTION_API.disconnect(client).await().isSuccess());
        assertEquals("disconnected " + WATCH_NODE, next());
        // Past the first retry delays: no channel comes up again.
        shadowOf(channelLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Thread.sleep(200);
        assertFalse(ChannelHandler.getInstance().isConnected());
        assertFalse(new ChannelConfig(app).isBtEnabled());
        assertFalse(WearableApis.pairingFlagStore.queryStatus(client).await().getData().isConnected());
    }

    @Test
    public void theWatchIsForgottenOnResetAndTheSwitchesReachTheConfiguration() throws Exception {
        bindClient();
        connectWatch();

        assertTrue(SettingsStore.cloudSync.disable(client).await().isSuccess());
        assertFalse(new ChannelConfig(app).isCsEnabled());
        SettingsStore.LoginState.put(client, true).await();
        DataItem login = SettingsStore.dataApi.getDataItem(client,
                WearPathUtils.wearUri(NodeService.getLocalNodeId(), SettingsStore.LoginState.PATH)).await().getDataItem();
        assertTrue(DataMapItem.fromDataItem(login).getDataMap().getBoolean(SettingsStore.LoginState.KEY));

        // The watch was reset: its stored identity and the seqId of its items go, the link stays.
        final BlockingQueue<DataChangedEvent> items = new LinkedBlockingQueue<>();
        MmsHost.dataListeners.put("/watch/item", items::add);
        watch.injectDataItem("wear:/watch/item", new byte[] {1}, null);
        assertNotNull(items.poll(5, TimeUnit.SECONDS));
        SharedPreferences seqIds = app.getSharedPreferences("torsazo_wearable_data", 0);
        assertTrue(seqIds.contains(NodeService.getLocalNodeId()));
        assertTrue(SettingsStore.wearInfo.clear(client).await().isSuccess());
        assertEquals("", app.getSharedPreferences("wearable_node_list", 0).getString(WATCH + "_id", ""));
        assertFalse(seqIds.contains(NodeService.getLocalNodeId()));
        assertEquals(WATCH, new ChannelConfig(app).getAddress());

        assertTrue(SettingsStore.PairingFlagStore.reset(client, false).await().isSuccess());
        assertTrue(String.valueOf(next()).startsWith("disconnected "));
        assertEquals("", SettingsStore.PAIRING_FLAGS.getConnectionConfig(client).await().getConfiguration().getAddress());
        assertFalse(app.getSharedPreferences("wearable_pairing", 0).getBoolean("pairing_enabled", true));
    }

    @Test
    public void callsAnswerAFailureWhileWearableServiceIsNotBound() {
        // No binder is registered for WearableService: the bind brings no local binder.
        client = new TorsazoApiClient.Builder(app).addApi(SettingsStore.API).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());

        StatusResult.Result config = SettingsStore.PAIRING_FLAGS.getConnectionConfig(client).await(5, TimeUnit.SECONDS);
        assertFalse(config.getStatus().isSuccess());
        assertNull(config.getConfiguration());
        ConnectedResult.Result nodes = SettingsStore.NODE_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS);
        assertFalse(nodes.getStatus().isSuccess());
        assertTrue(nodes.getNodes().isEmpty());
        DataItemBuffer items = SettingsStore.dataApi.getDataItems(client).await(5, TimeUnit.SECONDS);
        assertEquals(Status.ST_API_UNAVAILABLE.getStatusCode(), items.getStatus().getStatusCode());
        assertEquals(0, items.getCount());
        assertFalse(SettingsStore.MESSAGE_API.sendMessage(client, "node", "/companion/x", new byte[0])
                .await().getStatus().isSuccess());
        assertFalse(SettingsStore.pairingFlagStore.setConfiguration(client,
                new ConnectionConfiguration("", "", 1, 5002, true)).await(5, TimeUnit.SECONDS).isSuccess());
    }
}
