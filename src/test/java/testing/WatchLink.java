package testing;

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

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.ChannelConfig;
import companion.misc.Node;
import companion.misc.NodeApi;
import standin.FakeWatch;

/**
 * The paired watch (FakeWatch on the Bluetooth socket) connected through the node service that
 * TorsazoClient binds, as the app joins them; returns once the watch is a connected peer.
 */
public final class WatchLink {
    private WatchLink() {
    }

    public static ServiceController<WearableService> connect(Application app, FakeWatch watch, String address)
            throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(address);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        ServiceController<WearableService> service = Robolectric.buildService(WearableService.class).create();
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
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(peerConnected.await(5, TimeUnit.SECONDS));
        return service;
    }
}
