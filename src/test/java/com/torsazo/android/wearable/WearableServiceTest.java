package com.torsazo.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.DataItemParcelable;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import companion.misc.AppKey;
import companion.misc.AssetKey;
import companion.misc.AssetService;
import companion.misc.ChannelConfig;
import companion.misc.ChannelHandler;
import companion.misc.DataApi;
import companion.misc.DataChangedEvent;
import companion.misc.DataEvent;
import companion.misc.DataItem2;
import companion.misc.DataItemService;
import companion.misc.MessageDispatcher2;
import companion.misc.MessageHubChannel;
import companion.misc.MessageHubHolder;
import companion.misc.MessageProto;
import companion.misc.MessageReceiver;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.NodeService;
import standin.FakeWatch;
import standin.MqttBrokerStandIn;

/**
 * The node service as the program runs it: WearableService created, the pairing configuration
 * handed to ChannelHandler.setupBt as the pairing API does, and the watch played by FakeWatch on
 * the socket the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableServiceTest.ShadowWatchDevice.class)
public class WearableServiceTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final String WATCH_APP = "com.example.watchapp";
    private static final AppKey APP = AppKey.of("com.torsazo.companion", "c0ffee");

    /** Hands each RFCOMM socket the app opens to the next waiting FakeWatch; none: connect fails. */
    @Implements(BluetoothDevice.class)
    public static class ShadowWatchDevice extends ShadowBluetoothDevice {
        static final BlockingQueue<FakeWatch> watches = new LinkedBlockingQueue<>();
        static final AtomicInteger sockets = new AtomicInteger();

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            sockets.incrementAndGet();
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            FakeWatch watch = watches.poll();
            if (watch == null) {
                socket.close();
                shadow.setConnectException(new IOException("no watch in range"));
            } else {
                watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
            return socket;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Node> connected = new LinkedBlockingQueue<>();
    private final BlockingQueue<Node> disconnected = new LinkedBlockingQueue<>();
    private final List<FakeWatch> watches = new ArrayList<>();
    private final NodeApi.NodeListener nodeListener = new NodeApi.NodeListener() {
        @Override
        public void onPeerConnected(Node peer) {
            connected.add(peer);
        }

        @Override
        public void onPeerDisconnected(Node peer) {
            disconnected.add(peer);
        }
    };
    private ServiceController<WearableService> controller;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowWatchDevice.watches.clear();
        ShadowWatchDevice.sockets.set(0);
        MmsHost.nodeListeners.add(nodeListener);
        // The services the app's start started and bound.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        for (FakeWatch watch : watches) {
            watch.close();
        }
        MmsHost.nodeListeners.clear();
        MmsHost.dataListeners.clear();
        MmsHost.messageListeners.clear();
        // The hub is one per process and retries its connection for good: stop this test's, so it
        // cannot come back with the same client id and push a later test's hub off the broker.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MessageHubImpl".equals(looper.getThread().getName())) {
                looper.quit();
            }
        }
    }

    private void startService(boolean cloudSync) {
        new ChannelConfig(context).setCsEnabled(cloudSync);
        controller = Robolectric.buildService(WearableService.class).create();
    }

    private FakeWatch nextWatch() {
        FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
        watches.add(watch);
        ShadowWatchDevice.watches.add(watch);
        return watch;
    }

    /** As the pairing API does once the setup screens named the watch. */
    private FakeWatch connectWatch() throws InterruptedException {
        FakeWatch watch = nextWatch();
        // The configuration comes once the client API is bound, after the service's own start.
        shadowOf(channelLooper()).idle();
        ChannelHandler.getInstance().setupBt(new ConnectionConfiguration("Test Watch", WATCH, 1, 5002, true));
        assertTrue(watch.awaitHandshake(5000));
        Node peer = connected.poll(5, TimeUnit.SECONDS);
        assertNotNull(peer);
        assertEquals(WATCH_NODE, peer.getId());
        return watch;
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private static DataItem2 stored(String path) {
        for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
            if (item.content.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    private static BlockingQueue<DataEvent> listenToData(String path) {
        final BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        MmsHost.dataListeners.put(path, new DataApi.DataListener() {
            @Override
            public void onDataChanged(DataChangedEvent event) {
                for (DataEvent e : event) {
                    events.add(e);
                }
            }
        });
        return events;
    }

    /** Installs a watch app whose listener service takes the action; returns its signature digest. */
    private String installWatchApp(String action, boolean wearData) throws Exception {
        byte[] cert = bytes(64, 7);
        PackageInfo info = new PackageInfo();
        info.packageName = WATCH_APP;
        info.signatures = new Signature[] {new Signature(cert)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WATCH_APP;
        ServiceInfo service = new ServiceInfo();
        service.packageName = WATCH_APP;
        service.name = WATCH_APP + ".WatchListener";
        service.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        IntentFilter filter = new IntentFilter(action);
        if (wearData) {
            filter.addDataScheme("wear");
        }
        shadowOf(context.getPackageManager()).addIntentFilterForService(
                new ComponentName(WATCH_APP, service.name), filter);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private Intent awaitStartedService() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static Looper channelLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ChannelHandler".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                return looper;
            }
        }
        throw new AssertionError("no ChannelHandler thread");
    }

    /** Waits until the ChannelHandler thread has a delayed task; returns how far away it is. */
    private static long awaitScheduledDelay(Looper looper, long expected) throws InterruptedException {
        long delay = -1;
        for (int i = 0; i < 250 && delay != expected; i++) {
            Thread.sleep(20);
            delay = shadowOf(looper).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        }
        return delay;
    }

    /** The watch's end of the cloud-sync channel: the frames published to its node id's topic. */
    private BlockingQueue<MessageProto.Command> cloudWatch() throws Exception {
        final BlockingQueue<MessageProto.Command> received = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient("tcp://broker.example:14000", "test-watch", new MemoryPersistence());
        client.connect();
        client.subscribe(WATCH_NODE, 1, (topic, message) -> {
            MessageProto.Message2 m2 = MessageProto.Message2.parseFrom(message.getPayload());
            if (MessageHubChannel.CS_PATH.equals(m2.path)) {
                MessageProto.MessagePiece piece = MessageProto.MessagePiece.parse(m2.data);
                received.add(MessageProto.Command.parse(piece.getData()));
            }
        });
        return received;
    }

    /** Bluetooth off, cloud sync on, the watch known from an earlier pairing; the CS channel comes up. */
    private void startOverCloudSync() throws Exception {
        Field hub = MessageHubHolder.class.getDeclaredField("messageHub");
        hub.setAccessible(true);
        hub.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new ChannelConfig(context).applyConfiguration(new ConnectionConfiguration("Test Watch", WATCH, 1, 5002, true));
        context.getSharedPreferences("wearable_node_list", 0).edit()
                .putString(WATCH + "_id", WATCH_NODE).putString(WATCH + "_name", "Test Watch").commit();
        startService(true);
        Node peer = connected.poll(15, TimeUnit.SECONDS);
        assertNotNull(peer);
        assertTrue(ChannelHandler.getInstance().isCsConnected());
    }

    private static MessageProto.MessageData awaitCloudMessage(BlockingQueue<MessageProto.Command> received,
            String path) throws InterruptedException {
        for (MessageProto.Command command = received.poll(5, TimeUnit.SECONDS); command != null;
                command = received.poll(5, TimeUnit.SECONDS)) {
            if (command.messageData != null && path.equals(command.messageData.getPath())) {
                return command.messageData;
            }
        }
        return null;
    }

    @Test
    public void withBluetoothOffTheCloudChannelCarriesOnlyWhitelistedPaths() throws Exception {
        MqttBrokerStandIn broker = MqttBrokerStandIn.start();
        try {
            BlockingQueue<MessageProto.Command> atWatch = cloudWatch();
            startOverCloudSync();

            assertTrue(MessageDispatcher2.getInstance().send(APP, WATCH_NODE, "/notify/posted", new byte[] {1}) > 0);
            MessageProto.MessageData message = awaitCloudMessage(atWatch, "/notify/posted");
            assertNotNull(message);
            assertArrayEquals(new byte[] {1}, message.getPayload());
            assertEquals(-1, MessageDispatcher2.getInstance().send(APP, WATCH_NODE, "/other/path", new byte[] {2}));
        } finally {
            broker.stop();
        }
    }

    @Test
    public void bluetoothComingBackTakesOverFromTheCloudChannel() throws Exception {
        MqttBrokerStandIn broker = MqttBrokerStandIn.start();
        try {
            startOverCloudSync();
            FakeWatch watch = nextWatch();

            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(watch.awaitHandshake(5000));
            assertNotNull(connected.poll(5, TimeUnit.SECONDS));
            assertFalse(ChannelHandler.getInstance().isCsConnected());
            assertTrue(MessageDispatcher2.getInstance().send(APP, WATCH_NODE, "/other/path", new byte[] {2}) > 0);
            assertNotNull(watch.awaitMessage("/other/path", 5000));
        } finally {
            broker.stop();
        }
    }

    @Test
    public void connectsToTheWatchAndListsItAsANearbyNode() throws Exception {
        installWatchApp("com.torsazo.android.wearable.NODE_CHANGED", false);
        startService(false);
        FakeWatch watch = connectWatch();

        assertEquals(NodeService.getLocalNodeId(), watch.getAppNode().getNodeId());
        List<Node> nodes = NodeService.getInstance().getNodes();
        assertEquals(1, nodes.size());
        assertEquals(WATCH_NODE, nodes.get(0).getId());
        assertEquals("Test Watch", nodes.get(0).getDisplayName());
        assertTrue(nodes.get(0).isNearby());
        assertEquals(WATCH_NODE, context.getSharedPreferences("wearable_node_list", 0)
                .getString(WATCH + "_id", ""));

        Intent nodeChanged = awaitStartedService();
        assertNotNull(nodeChanged);
        assertEquals("com.torsazo.android.wearable.NODE_CHANGED", nodeChanged.getAction());
        assertEquals(WATCH_APP, nodeChanged.getComponent().getPackageName());
        assertTrue(nodeChanged.getBooleanExtra(WearableService.EXTRA_CONNECTED, false));
        NodeHolder node = nodeChanged.getParcelableExtra(WearableService.EXTRA_NODE);
        assertEquals(WATCH_NODE, node.getId());
    }

    @Test
    public void dataItemsGoToTheWatchAndComeFromIt() throws Exception {
        String signature = installWatchApp("com.torsazo.android.wearable.DATA_CHANGED", true);
        startService(false);
        FakeWatch watch = connectWatch();

        byte[] data = bytes(40, 1);
        DataItem2 put = DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/item").setData(data).setUrgent());
        MessageProto.DataItemProto sent = watch.awaitDataItem("wear:/test/item", 5000);
        assertNotNull(sent);
        assertArrayEquals(data, sent.getData());
        assertEquals(put.seqId, sent.getSeqId());
        assertEquals(1, DataItemService.getInstance().deleteDataItem(APP, android.net.Uri.parse("wear:/test/item")));
        for (int i = 0; i < 250 && !watch.awaitDataItem("wear:/test/item", 0).getDeleted(); i++) {
            Thread.sleep(20);
        }
        assertTrue(watch.awaitDataItem("wear:/test/item", 0).getDeleted());
        assertTrue(stored("wear:/test/item").deleted);

        BlockingQueue<DataEvent> events = listenToData("/watch/item");
        byte[] fromWatch = bytes(20, 2);
        watch.injectDataItem("wear:/watch/item", fromWatch, null);
        DataEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(DataEvent.TYPE_CHANGED, event.getType());
        assertArrayEquals(fromWatch, event.getDataItem().getData());
        DataItem2 item = stored("wear:/watch/item");
        assertNotNull(item);
        assertEquals(WATCH_NODE, item.nodeId);
        assertEquals(1, item.seqId);

        // A watch app's item goes to its own listener service as DATA_CHANGED.
        DataItemService.getInstance().putDataItem(AppKey.of(WATCH_APP, signature),
                PutDataRequest.create("/watchapp/state").setData(new byte[] {3}).setUrgent());
        Intent changed = awaitStartedService();
        assertNotNull(changed);
        assertEquals("com.torsazo.android.wearable.DATA_CHANGED", changed.getAction());
        assertEquals(WATCH_APP, changed.getComponent().getPackageName());
        DataItemParcelable delivered = changed.getParcelableExtra(WearableService.EXTRA_DATA_ITEM);
        assertArrayEquals(new byte[] {3}, delivered.getData());
    }

    @Test
    public void assetsGoWithTheirItemsBothWays() throws Exception {
        startService(false);
        FakeWatch watch = connectWatch();

        // A put with a byte asset: the watch asks for it and gets a SetAssetRequest with the bytes.
        byte[] photo = bytes(20000, 3);
        DataItemService.getInstance().putDataItem(APP,
                PutDataRequest.create("/test/photo").putAsset("photo", Asset.createFromBytes(photo)).setUrgent());
        assertArrayEquals(photo, watch.awaitAsset(AssetService.hashBytes(photo), 5000));

        // An item from the watch whose asset is not here waits for it.
        BlockingQueue<DataEvent> events = listenToData("/watch/photo");
        byte[] icon = bytes(3000, 4);
        String iconId = AssetService.hashBytes(icon);
        watch.injectDataItem("wear:/watch/photo", new byte[] {1}, Collections.singletonMap("icon", iconId));
        for (int i = 0; i < 250 && !watch.getFetchRequests().contains(iconId); i++) {
            Thread.sleep(20);
        }
        assertTrue(watch.getFetchRequests().contains(iconId));
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        assertNull(stored("wear:/watch/photo"));

        watch.sendAsset(iconId, icon);
        DataEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertNotNull(stored("wear:/watch/photo"));
        for (int i = 0; i < 250 && !watch.getAcks().contains(iconId); i++) {
            Thread.sleep(20);
        }
        assertTrue(watch.getAcks().contains(iconId));
        File file = AssetService.getInstance().getFile(
                AssetKey.of(AppKey.of(FakeWatch.DEFAULT_PACKAGE, FakeWatch.DEFAULT_SIGNATURE), iconId));
        assertArrayEquals(icon, java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void messagesGoToTheWatchAndToTheirListeners() throws Exception {
        String signature = installWatchApp("com.torsazo.android.wearable.MESSAGE_RECEIVED", true);
        startService(false);
        FakeWatch watch = connectWatch();

        // Under the 8 KiB write buffer: it arrives only because the channel is flushed.
        byte[] payload = bytes(100, 5);
        int requestId = MessageDispatcher2.getInstance().send(APP, WATCH_NODE, "/test/msg", payload);
        assertTrue(requestId > 0);
        MessageProto.MessageData message = watch.awaitMessage("/test/msg", 5000);
        assertNotNull(message);
        assertArrayEquals(payload, message.getPayload());
        assertEquals(requestId, message.getRequestId());

        final BlockingQueue<MessageEventHolder> heard = new LinkedBlockingQueue<>();
        MmsHost.messageListeners.put("/watch/ping", new MessageReceiver.Listener() {
            @Override
            public void onMessageReceived(MessageEventHolder event) {
                heard.add(event);
            }
        });
        watch.injectMessage("/watch/ping", new byte[] {9});
        MessageEventHolder event = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(WATCH_NODE, event.getSourceNodeId());
        assertArrayEquals(new byte[] {9}, event.getData());

        // Another path goes to the watch app's listener service, only under its own signature.
        watch.injectMessage("/watchapp/hello", new byte[] {1}, WATCH_APP, "0badc0de");
        watch.injectMessage("/watchapp/hello", new byte[] {2}, WATCH_APP, signature);
        Intent delivered = awaitStartedService();
        assertNotNull(delivered);
        assertEquals("com.torsazo.android.wearable.MESSAGE_RECEIVED", delivered.getAction());
        assertEquals("/watchapp/hello", delivered.getData().getPath());
        assertEquals(new ComponentName(WATCH_APP, WATCH_APP + ".WatchListener"), delivered.getComponent());
        MessageEventHolder extra = delivered.getParcelableExtra(WearableService.EXTRA_MESSAGE);
        assertArrayEquals(new byte[] {2}, extra.getData());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void withNoChannelAMessageIsRefusedAndAPutIsKept() {
        startService(false);
        assertEquals(-1, MessageDispatcher2.getInstance().send(APP, WATCH_NODE, "/test/msg", new byte[] {1}));
        DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/offline").setData(new byte[] {1}).setUrgent());
        assertNotNull(stored("wear:/test/offline"));
    }

    @Test
    public void aNonUrgentPutWaitsForTheFlushAlarm() throws Exception {
        startService(false);
        FakeWatch watch = connectWatch();

        DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/later").setData(new byte[] {7}));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int i = 0; i < 250 && alarm == null; i++) {
            Thread.sleep(20);
            alarm = alarms.peekNextScheduledAlarm();
        }
        assertNotNull(alarm);
        assertNull(watch.awaitDataItem("wear:/test/later", 300));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(watch.awaitDataItem("wear:/test/later", 5000));
    }

    @Test
    public void aLostLinkIsRetriedAfterOneThenTwoSeconds() throws Exception {
        startService(false);
        FakeWatch watch = connectWatch();
        Looper looper = channelLooper();

        watch.close();
        Node lost = disconnected.poll(5, TimeUnit.SECONDS);
        assertNotNull(lost);
        assertEquals(WATCH_NODE, lost.getId());
        assertTrue(NodeService.getInstance().getNodes().isEmpty());
        assertEquals(1000, awaitScheduledDelay(looper, 1000));

        // No watch in range: the retry fails and the next one waits twice as long.
        shadowOf(looper).idleFor(Duration.ofMillis(1000));
        assertEquals(2000, awaitScheduledDelay(looper, 2000));
        assertEquals(2, ShadowWatchDevice.sockets.get());
    }

    @Test
    public void aReconnectSyncsOnlyItemsNewerThanTheWatchHas() throws Exception {
        startService(false);
        DataItem2 first = DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/a").setData(new byte[] {1}).setUrgent());
        FakeWatch watch = connectWatch();
        assertNotNull(watch.awaitDataItem("wear:/test/a", 5000));
        watch.close();
        assertNotNull(disconnected.poll(5, TimeUnit.SECONDS));
        DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/b").setData(new byte[] {2}).setUrgent());

        FakeWatch again = nextWatch();
        again.setAppSeqId(first.seqId);
        shadowOf(channelLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(again.awaitHandshake(5000));
        assertNotNull(again.awaitDataItem("wear:/test/b", 5000));
        assertEquals(1, again.getDataItems().size());
        assertFalse(ChannelHandler.getInstance().isCsConnected());
    }

    @Test
    public void unreferencedAssetsAreCollected() throws Exception {
        startService(false);
        byte[] kept = bytes(100, 8);
        DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/test/kept").putAsset("k", Asset.createFromBytes(kept)).setUrgent());
        String droppedId = AssetService.getInstance().importBytes(APP, bytes(100, 9));
        AssetKey keptKey = AssetKey.of(APP, AssetService.hashBytes(kept));
        AssetKey droppedKey = AssetKey.of(APP, droppedId);
        assertNotNull(AssetService.getInstance().getFile(droppedKey));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(AssetService.getInstance().getFile(droppedKey));
        assertNotNull(AssetService.getInstance().getFile(keptKey));
    }
}
