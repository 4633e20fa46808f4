package com.torsazo.wear.companion.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.torsazo.companion.HandChooseActivity;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import companion.misc.AppPrefs;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.util.CompanionUtil;
import com.torsazo.watch.common.CommonConstants;
import org.robolectric.android.controller.ServiceController;
import companion.misc.DataMap;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The Bluetooth pairing flow as MainActivity and the QR screen open it, with Robolectric's adapter
 * shadow as the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private static final String HOME_WATCH = "00:11:22:33:44:01";
    private static final String I18N_WATCH = "00:11:22:33:44:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<SetupActivity> screen;
    private ServiceController<WearableService> wearable;
    private FakeWatch watch;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        TorsazoClient.init(app);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TorsazoClient.destroy();
        if (wearable != null) {
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    private SetupActivity start(boolean newDevice, String address) {
        Intent intent = new Intent(app, SetupActivity.class).putExtra("pair_new_device", newDevice);
        if (address != null) {
            intent.putExtra("pair_device_address", address);
        }
        screen = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Fragment page() {
        return screen.get().getFragmentManager().findFragmentById(R.id.content);
    }

    private void found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        idle();
    }

    private void bondState(BluetoothDevice device, int state) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    @Test
    public void aFoundWatchIsBondedAndConnectedAndAFirstTimeTokenOpensHandChoose() throws Exception {
        // The watch answers on its address behind the node service, which nothing tells to connect yet.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        BluetoothDevice device = adapter.getRemoteDevice(I18N_WATCH);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch = new FakeWatch("watch-node-51", "Ticwatch2-i18n-CD34");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        SetupActivity activity = start(true, null);
        found(I18N_WATCH, "Ticwatch2-i18n-CD34");
        shadowOf(device).setCreatedBond(true);
        page().getView().findViewById(R.id.first_bt).performClick();
        idle();

        bondState(device, BluetoothDevice.BOND_BONDED);
        // The fragment's check sets the connection to the bonded device, and the link comes up.
        assertTrue(MainLooperWaits.handshake(watch));
        DataMap token = new DataMap();
        token.putString(CompanionUtil.KEY_TOKEN, CommonConstants.TOKEN_PREFIX + "1a2b");
        watch.injectDataItem("wear:" + CompanionUtil.PATH_PAIRING_TOKEN, token.toBytes(), null);

        assertTrue(MainLooperWaits.until(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(HandChooseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffShowsTurnOnPageWhoseButtonMovesToScan() {
        shadowOf(adapter).setEnabled(false);
        start(true, null);
        assertTrue(page() instanceof TurnOnBluetoothFragment);

        page().getView().findViewById(R.id.turn_on).performClick();
        idle();

        assertTrue(adapter.isEnabled());
        assertTrue(page() instanceof ScanDeviceFragment);
    }

    @Test
    public void deviceOfOtherRegionIsRefusedAndNothingBonds() {
        start(true, null);
        // The app is the overseas line (is_oversea): a watch of the home line does not pair.
        found(HOME_WATCH, "Watch 2-AB12");

        page().getView().findViewById(R.id.first_bt).performClick();
        idle();

        assertEquals(app.getString(R.string.tips_hand_pair_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof ScanDeviceFragment);
        assertEquals("", new DevicePref(app).getAddress());
    }

    @Test
    public void failedBondShowsPairingFailedAndRetryConnectsAgain() {
        start(true, null);
        found(I18N_WATCH, "Ticwatch2-i18n-CD34");
        BluetoothDevice device = adapter.getRemoteDevice(I18N_WATCH);
        shadowOf(device).setCreatedBond(true);
        page().getView().findViewById(R.id.first_bt).performClick();
        idle();
        assertTrue(page() instanceof ConnectDeviceFragment);
        assertEquals(I18N_WATCH, new DevicePref(app).getAddress());

        bondState(device, BluetoothDevice.BOND_BONDING);
        // Three refusals are bonded again; the fourth is the failure.
        for (int i = 0; i < 4; i++) {
            bondState(device, BluetoothDevice.BOND_NONE);
        }
        assertTrue(page() instanceof PairingFailedFragment);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);

        page().getView().findViewById(R.id.retry).performClick();
        idle();
        assertTrue(page() instanceof ConnectDeviceFragment);
        assertEquals(I18N_WATCH,
                ((BluetoothDevice) page().getArguments().getParcelable("pair_device_data")).getAddress());
    }

    @Test
    public void storedAddressWithoutNewDeviceStartsAtConnecting() {
        shadowOf(adapter.getRemoteDevice(HOME_WATCH)).setCreatedBond(true);
        start(false, HOME_WATCH);

        assertTrue(page() instanceof ConnectDeviceFragment);
        assertEquals(HOME_WATCH, new DevicePref(app).getAddress());
    }

    @Test
    public void laterSkipsSetupAndOpensMain() {
        SetupActivity activity = start(true, null);

        page().getView().findViewById(R.id.later).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(AppPrefs.needsPairing(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnFirstStateFinishes() {
        SetupActivity activity = start(true, null);

        activity.onBackPressed();
        idle();

        assertTrue(activity.isFinishing());
    }
}
