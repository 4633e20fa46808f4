package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.common.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.FakeWatch;

/**
 * The watch's /news requests, which the phone app does not serve: the answer goes back to the
 * watch (FakeWatch, through TorsazoClient and the bound node service) on the request's path.
 */
@RunWith(RobolectricTestRunner.class)
public class UnservedWatchRequestsTest {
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
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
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
        assertTrue(watch.awaitHandshake(20000));
        assertTrue(peerConnected.await(20, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/news");
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    @Test
    public void aNewsRequestIsAnsweredOnItsPathWithTheFailureResult() {
        // As CompanionApplication registers it.
        MessageDispatcher.registerReceiver("/news", new NewsMessageReceiver());
        MessageDispatcher.dispatchMessage(new MessageEventHolder(7, WATCH_NODE, "/news/headlines",
                new byte[0]), app);

        MessageProto.MessageData reply = watch.awaitMessage("/news/headlines", 20000);
        assertNotNull(reply);
        assertEquals(Result.FAILURE.getCode(),
                JSON.parseObject(new String(reply.getPayload(), StandardCharsets.UTF_8)).getIntValue("code"));
    }
}
