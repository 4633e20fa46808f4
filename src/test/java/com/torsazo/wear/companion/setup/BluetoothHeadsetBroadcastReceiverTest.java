package com.torsazo.wear.companion.setup;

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
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import companion.misc.AppPrefs;
import companion.misc.ChannelConfig;
import companion.misc.DataItem2;
import companion.misc.DataItemService;
import companion.misc.DataMap;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The system's headset broadcast reaching the manifest receiver while the paired watch is
 * connected (FakeWatch through the node service and TorsazoClient).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetBroadcastReceiverTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String HEADSET = "66:77:88:99:AA:BB";
    private static final String STATE_PATH = "wear:/incomingcall/incoming_call/headset_state";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-1", "Test Watch");
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<WearableService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        // What the app kept when the watch connected.
        AppPrefs.saveDeviceAddress(app, WATCH);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** The system's broadcast: the device went from CONNECTING to CONNECTED. */
    private void connected(String address) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataMap headsetState() {
        for (DataItem2 item : DataItemService.getInstance().listDataItems()) {
            if (item.content.getPath().equals(STATE_PATH)) {
                return DataMap.parse(item.content.getData());
            }
        }
        return null;
    }

    private Intent startedBtService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (BluetoothHeadsetBroadcastReceiver.BtService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void anotherHeadsetIsReportedToTheWatch() {
        connected(HEADSET);

        DataMap state = headsetState();
        assertNotNull(state);
        assertEquals(1, state.getInt("btHeadsetState"));
        assertEquals(0, state.getInt("wiredHeadsetState"));
        assertNull(startedBtService());
    }

    @Test
    public void theWatchItselfIsNoHeadsetAndItsHeadsetProfileIsTakenOff() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(WATCH);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ShadowBluetoothHeadset shadowHeadset = Shadow.extract(headset);
        shadowHeadset.addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        connected(WATCH);

        assertEquals(0, headsetState().getInt("btHeadsetState"));
        Intent started = startedBtService();
        assertNotNull(started);
        // The system creates the service from the manifest and runs the intent.
        Robolectric.buildService(BluetoothHeadsetBroadcastReceiver.BtService.class, started).create()
                .startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 5000;
        // The disconnect runs off the main thread; the proxy is released after it.
        while ((headset.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED
                || shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(device));
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}
