package com.torsazo.watch.apps.adboverbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.pm.Signature;
import android.os.Looper;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.provider.Settings;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.exception.NotInitException;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import companion.misc.ChannelConfig;
import companion.misc.SettingsStore;

/**
 * ADB over Bluetooth as StartReceiver starts it after boot: the hub service, the paired watch's
 * address from the pairing API, the RFCOMM socket the service opens on the hub UUID, and adb's
 * client on the local socket /adb-hub (Robolectric has no local sockets: test shadows stand in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdbHubServiceTest.ShadowHubDevice.class, AdbHubServiceTest.ShadowHubServerSocket.class,
        AdbHubServiceTest.ShadowHubClientSocket.class})
public class AdbHubServiceTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String ACTION = "com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED";

    /** Records the RFCOMM sockets the app opens; only the hub UUID gets one that connects. */
    @Implements(BluetoothDevice.class)
    public static class ShadowHubDevice extends ShadowBluetoothDevice {
        static final List<String> hubSockets = new CopyOnWriteArrayList<>();
        static volatile BluetoothSocket hubSocket;
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (AdbHubService.SERVICE_UUID.equals(uuid)) {
                hubSockets.add(device.getAddress());
                hubSocket = socket;
            } else {
                // the node service's own link to the watch is not this test's
                shadow.setConnectException(new IOException("no node service on this watch"));
            }
            return socket;
        }
    }

    /** The local socket /adb-hub: accept() hands over the clients the test queues until it is closed. */
    @Implements(LocalServerSocket.class)
    public static class ShadowHubServerSocket {
        static final BlockingQueue<LocalSocket> clients = new LinkedBlockingQueue<>();
        private volatile boolean closed;
        private String name;

        @Implementation
        protected void __constructor__(String name) {
            this.name = name;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            while (!closed) {
                try {
                    LocalSocket client = clients.poll(20, TimeUnit.MILLISECONDS);
                    if (client != null) {
                        return client;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            throw new IOException("closed");
        }

        @Implementation
        protected LocalSocketAddress getLocalSocketAddress() {
            return new LocalSocketAddress(name);
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    /** A client of /adb-hub with a given uid; what the hub reads comes from a pipe the test writes. */
    @Implements(LocalSocket.class)
    public static class ShadowHubClientSocket {
        int uid = 1000;
        volatile boolean closed;
        final PipedOutputStream toHub = new PipedOutputStream();
        final PipedInputStream fromClient = new PipedInputStream();
        final ByteArrayOutputStream fromHub = new ByteArrayOutputStream();
        @RealObject
        private LocalSocket socket;

        {
            try {
                fromClient.connect(toHub);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void connect(LocalSocketAddress address) {
            ShadowHubServerSocket.clients.add(socket);
        }

        @Implementation
        protected InputStream getInputStream() {
            return fromClient;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return fromHub;
        }

        @Implementation
        protected Credentials getPeerCredentials() {
            return new Credentials(1, uid, uid);
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WearableService> wearable;
    private ServiceController<AdbHubService> hub;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(WATCH)));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        new ChannelConfig(app).setCsEnabled(false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ShadowHubDevice.hubSockets.clear();
        ShadowHubDevice.hubSocket = null;
        ShadowHubServerSocket.clients.clear();
        wearable = Robolectric.buildService(WearableService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WearableService.class),
                wearable.get().onBind(new Intent(app, WearableService.class)));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (hub != null) {
            hub.destroy();
        }
        try {
            TorsazoClient.getInstance();
            TorsazoClient.destroy();
        } catch (NotInitException e) {
            // not made
        }
        wearable.destroy();
        MmsHost.nodeListeners.clear();
    }

    private void configureWatch() {
        assertTrue(SettingsStore.pairingFlagStore.setConfiguration(TorsazoClient.getInstance(),
                new ConnectionConfiguration("Test Watch", WATCH, 1, 5002, true)).await().isSuccess());
    }

    private ShadowHubClientSocket hubClient(int uid) {
        LocalSocket client = new LocalSocket();
        ShadowHubClientSocket shadow = Shadow.extract(client);
        shadow.uid = uid;
        ShadowHubServerSocket.clients.add(client);
        return shadow;
    }

    private boolean await(String extra) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!state().getBooleanExtra(extra, false) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return state().getBooleanExtra(extra, false);
    }

    /** As StartReceiver starts it on BOOT_COMPLETED. */
    private void startHub() {
        Intent start = new Intent(app, AdbHubService.class);
        hub = Robolectric.buildService(AdbHubService.class, start).create().startCommand(0, 1);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdbHubService")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private Intent state() {
        return app.registerReceiver(null, new IntentFilter(ACTION));
    }

    @Test
    public void theHubConnectsToTheConfiguredWatchOnTheHubUuid() throws Exception {
        configureWatch();
        startHub();
        assertTrue(state().getBooleanExtra("service_running", false));
        assertTrue(await("target_connected"));
        assertEquals(WATCH, ShadowHubDevice.hubSockets.get(0));
    }

    @Test
    public void aShellClientIsBridgedToTheWatchBothWays() throws Exception {
        configureWatch();
        ShadowHubClientSocket adb = hubClient(2000);
        startHub();
        assertTrue(await("host_connected"));
        assertTrue(await("target_connected"));
        ShadowBluetoothSocket watch = shadowOf(ShadowHubDevice.hubSocket);
        try {
            adb.toHub.write("host:version".getBytes(StandardCharsets.US_ASCII));
            byte[] atWatch = new byte[12];
            new DataInputStream(watch.getOutputStreamSink()).readFully(atWatch);
            assertEquals("host:version", new String(atWatch, StandardCharsets.US_ASCII));
            watch.getInputStreamFeeder().write("OKAY".getBytes(StandardCharsets.US_ASCII));
            long end = System.currentTimeMillis() + 5000;
            while (adb.fromHub.size() < 4 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("OKAY", adb.fromHub.toString("US-ASCII"));
        } finally {
            adb.toHub.close();
            watch.getInputStreamFeeder().close();
        }
    }

    @Test
    public void aClientThatIsNeitherRootNorShellIsTurnedAway() throws Exception {
        ShadowHubClientSocket client = hubClient(10001);
        startHub();
        long end = System.currentTimeMillis() + 5000;
        while (!client.closed && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(client.closed);
        assertFalse(state().getBooleanExtra("host_connected", true));
    }

    @Test
    public void withNoConfiguredWatchTheHubOpensNoSocket() throws Exception {
        startHub();
        long end = System.currentTimeMillis() + 5000;
        while (!logged("connected bluetooth device is null.") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logged("connected bluetooth device is null."));
        assertTrue(state().getBooleanExtra("service_running", false));
        assertTrue(ShadowHubDevice.hubSockets.isEmpty());
        assertFalse(state().getBooleanExtra("target_connected", true));
    }

    @Test
    public void turningAdbOffStopsTheHub() {
        startHub();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(hub.get()).isStoppedBySelf());
        hub.destroy();
        hub = null;
        assertFalse(state().getBooleanExtra("service_running", true));
    }
}
