package com.torsazo.wear.companion.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.ChannelConfig;
import companion.misc.DataMap;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import standin.FakeWatch;

/**
 * The watch's internet through the phone: a CompanionProxy made as CompanionApplication makes it,
 * with the watch connected through the node service (FakeWatch); the watch's /proxy messages come
 * through MessageDispatcher, and servers on this machine play the hosts it names.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionProxyTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final byte[] LOOPBACK = InetAddress.getLoopbackAddress().getAddress();

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private ServiceController<WearableService> service;
    private CompanionProxy proxy;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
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
        // As CompanionApplication does once the client is up.
        proxy = new CompanionProxy(app);
        proxy.startProxyIfConnected();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        proxy.onPeerDisconnected(null);
        MessageDispatcher.removeReceiver("/proxy");
        if (server != null) {
            server.close();
        }
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private void fromWatch(DataMap map) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE, "/proxy", map.toBytes()), app);
    }

    private static DataMap map(int type, int streamId) {
        DataMap map = new DataMap();
        map.put("type", type);
        map.put("streamid", streamId);
        return map;
    }

    private DataMap open(int streamId, int port) {
        DataMap map = map(3, streamId);
        map.put("dstaddr", LOOPBACK);
        map.put("dstport", port);
        return map;
    }

    /** The proxy's messages to the watch of this type, once there are count of them. */
    private List<DataMap> toWatch(int type, int count) throws InterruptedException {
        List<DataMap> found = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if ("/proxy/proxy".equals(message.getPath())) {
                    DataMap map = DataMap.parse(message.getPayload());
                    if (map.getInt("type") == type) {
                        found.add(map);
                    }
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        assertEquals(count, found.size());
        return found;
    }

    /** A TCP server on this machine that echoes each connection's bytes until it ends. */
    private int echoServer() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // the server was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    public void tcpStreamCarriesTheWatchsBytesToTheHostAndItsAnswerBack() throws Exception {
        int port = echoServer();
        fromWatch(open(7, port));
        DataMap write = map(5, 7);
        write.put("data", "GET / HTTP/1.0\r\n\r\n".getBytes());
        fromWatch(write);

        DataMap answer = toWatch(5, 1).get(0);
        assertEquals(7, answer.getInt("streamid"));
        assertArrayEquals("GET / HTTP/1.0\r\n\r\n".getBytes(), answer.getBytes("data"));
    }

    @Test
    public void aStreamTheServerEndsIsReportedClosed() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        fromWatch(open(9, server.getLocalPort()));
        server.accept().close();

        assertEquals(9, toWatch(4, 1).get(0).getInt("streamid"));
    }

    @Test
    public void closeFromTheWatchClosesTheStream() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        fromWatch(open(11, server.getLocalPort()));
        try (Socket accepted = server.accept()) {
            accepted.setSoTimeout(5000);
            fromWatch(map(4, 11));
            assertEquals(-1, accepted.getInputStream().read());
        }
        // The watch closed it: no report goes back.
        toWatch(4, 0);
    }

    @Test
    public void udpPacketIsRelayedAndTheAnswerComesBackWithTheAddressesSwapped() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            DataMap packet = new DataMap();
            packet.put("type", 6);
            packet.put("srcaddr", new byte[] {10, 0, 0, 2});
            packet.put("srcport", 5353);
            packet.put("dstaddr", LOOPBACK);
            packet.put("dstport", echo.getLocalPort());
            packet.put("data", new byte[] {1, 2, 3});
            fromWatch(packet);
            DatagramPacket received = new DatagramPacket(new byte[64], 64);
            echo.setSoTimeout(5000);
            echo.receive(received);
            echo.send(new DatagramPacket(received.getData(), received.getLength(), received.getSocketAddress()));

            DataMap answer = toWatch(6, 1).get(0);
            assertArrayEquals(LOOPBACK, answer.getBytes("srcaddr"));
            assertEquals(echo.getLocalPort(), answer.getInt("srcport"));
            assertArrayEquals(new byte[] {10, 0, 0, 2}, answer.getBytes("dstaddr"));
            assertEquals(5353, answer.getInt("dstport"));
            assertArrayEquals(new byte[] {1, 2, 3}, answer.getBytes("data"));
        }
    }

    @Test
    public void connectivityRequestIsAnswered() throws Exception {
        fromWatch(map(8, 0));

        DataMap report = toWatch(7, 1).get(0);
        assertTrue(report.getBoolean("connectivity"));
        assertEquals(ConnectivityManager.TYPE_MOBILE, report.getInt("connectivity_type"));
    }

    @Test
    public void aChangeWithTheSameNetworkTypeSendsNothing() throws Exception {
        fromWatch(map(8, 0));
        toWatch(7, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        toWatch(7, 1);
    }

    @Test
    public void withoutANetworkAnOpenIsAnsweredWithAClose() throws Exception {
        fromWatch(map(8, 0));
        toWatch(7, 1);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The type changed, so the change is reported unasked.
        assertFalse(toWatch(7, 2).get(1).getBoolean("connectivity"));

        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        fromWatch(open(13, server.getLocalPort()));
        assertEquals(13, toWatch(4, 1).get(0).getInt("streamid"));
    }
}
