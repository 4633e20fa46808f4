package com.torsazo.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.common.Result;
import com.torsazo.watch.exception.NotInitException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.ChannelConfig;
import companion.misc.DataItem2;
import companion.misc.DataItemService;
import companion.misc.DataSender;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.PushServices;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The process-wide client as CompanionApplication.onCreate makes it, with WearableService bound
 * and the paired watch played by FakeWatch; then the app's sends to the watch through it.
 */
@RunWith(RobolectricTestRunner.class)
public class TorsazoClientTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private ServiceController<WearableService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The app's data-layer identity is its signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        // The setup screens stored the watch's address; Bluetooth is off until the client's pairing
        // configuration switches it on. The shadow device hands out one socket.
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
        // The app's start made a client before this test bound the node service.
        TorsazoClient.destroy();
    }

    @After
    public void tearDown() {
        try {
            TorsazoClient.getInstance();
            TorsazoClient.destroy();
        } catch (NotInitException e) {
            // this test made no client
        }
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** Returns once the node service reports the watch connected, as the app's peer listeners hear it. */
    private void initAndConnect() throws InterruptedException {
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
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(peerConnected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void initConnectsTheClientAndBringsTheLinkToTheStoredWatchUp() throws InterruptedException {
        try {
            TorsazoClient.getInstance();
            fail("getInstance before init");
        } catch (NotInitException expected) {
            // as callers without a context see it
        }
        initAndConnect();
        assertSame(TorsazoClient.getInstance(), TorsazoClient.getInstance(app));
        assertTrue(TorsazoClient.getInstance().isConnected());
        // PushService is not declared yet: the push API alone failed to connect.
        assertEquals(Status.ST_API_UNAVAILABLE.getStatusCode(), PushServices.pushApi.configure(
                TorsazoClient.getInstance(), new PushConfig(PushApi.DeviceType.PHONE_ANDROID)).await().getStatusCode());
        ChannelConfig config = new ChannelConfig(app);
        assertEquals(WATCH, config.getAddress());
        assertTrue(config.isBtEnabled());
    }

    @Test
    public void messagesReachTheWatch() throws InterruptedException {
        initAndConnect();
        TransmitionClient client = TransmitionClient.getInstance();
        client.sendMessage("/companion/sync_wear_battery", new byte[0]);
        client.sendMessage("/companion/hello", "h\u00e9llo");
        client.sendAction("/action/companion/ping");
        // The watch is not marked connected (setIsConnected): DataSender puts nothing.
        DataSender.sendRequest(PutDataRequest.create("/recorder/early").setData(new byte[] {1}).setUrgent());

        MessageProto.MessageData battery = watch.awaitMessage("/companion/sync_wear_battery", 5000);
        assertNotNull(battery);
        assertEquals(0, battery.getPayload().length);
        assertArrayEquals("h\u00e9llo".getBytes(StandardCharsets.UTF_8),
                watch.awaitMessage("/companion/hello", 5000).getPayload());
        assertArrayEquals(new byte[1], watch.awaitMessage("/action/companion/ping", 5000).getPayload());
        assertNull(stored("/recorder/early"));
    }

    @Test
    public void aReplyGoesBackToTheWatchOnTheRequestPath() throws InterruptedException {
        initAndConnect();
        MessageDispatcher.registerReceiver("/companion", new MessageTargetReceiver() {
            @Override
            public void receiveMessage(MessageDispatcher.MessageContext context) {
                MessageDispatcher.MessageContext.sendResult(context, Result.SUCCESS);
            }
        });
        try {
            MessageDispatcher.dispatchMessage(new MessageEventHolder(5, WATCH_NODE,
                    "/companion/check_version_matches", new byte[0]), app);
        } finally {
            MessageDispatcher.removeReceiver("/companion");
        }
        MessageProto.MessageData reply = watch.awaitMessage("/companion/check_version_matches", 5000);
        assertNotNull(reply);
        assertEquals(Result.SUCCESS.getCode(),
                JSON.parseObject(new String(reply.getPayload(), StandardCharsets.UTF_8)).getIntValue("code"));
    }

    private static DataItem2 stored(String path) {
        for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
            if (item.content.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }
}
