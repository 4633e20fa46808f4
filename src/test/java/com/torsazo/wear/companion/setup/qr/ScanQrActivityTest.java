package com.torsazo.wear.companion.setup.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.map.loc.SGLocService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.R;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.view.QRCodeReaderView;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import standin.AccountServiceStandIn;
import standin.FakeWatch;

/**
 * The QR pairing screen with codes made as the watch shows them, read through the finder's frame
 * decode (Robolectric's camera gives no frames); the app is the overseas line (is_oversea).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQrActivityTest {
    private static final String WATCH = "00:11:22:33:55:01";
    private static final String WATCH_NAME = "Ticwatch2-i18n-AB12";
    private static final String PAIR_CODE = "https://qr.example/pair?deviceName=" + WATCH_NAME
            + "&deviceAddress=" + WATCH + "&versionName=Tic_4.0.0&versionNumber=400"
            + "&adapterName=Ticwatch2i&region=global";
    private static final int SCALE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<ScanQrActivity> screen;
    private ServiceController<WearableService> nodeService;
    private FakeWatch watch;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (nodeService != null) {
            TorsazoClient.destroy();
            nodeService.destroy();
            MmsHost.nodeListeners.clear();
        }
        if (watch != null) {
            watch.close();
        }
    }

    /** The node service bound as the app binds it; the watch waits on the device's socket. */
    private void startNodeService(String watchAddress) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        if (watchAddress != null) {
            BluetoothSocket socket = adapter.getRemoteDevice(watchAddress)
                    .createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
            watch = new FakeWatch("watch-node-qr", WATCH_NAME);
            watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }
        nodeService = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                nodeService.get().onBind(bind));
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        idle();
    }

    private ScanQrActivity start(Intent intent) {
        screen = Robolectric.buildActivity(ScanQrActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    private ScanQrActivity start() {
        return start(new Intent(app, ScanQrActivity.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock in steps until the condition holds (at most the given time). */
    private static boolean within(Duration limit, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (Duration passed = Duration.ZERO; passed.compareTo(limit) <= 0 && System.currentTimeMillis() < end;
                passed = passed.plusMillis(250)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The camera reads the code: a preview frame (NV21) holding it goes through the finder's decode. */
    private void scan(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
        int size = matrix.getWidth() * SCALE;
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = matrix.get(x / SCALE, y / SCALE) ? 0 : (byte) 255;
            }
        }
        Arrays.fill(frame, size * size, frame.length, (byte) 128);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.release();
        ((QRCodeReaderView) screen.get().findViewById(R.id.qrdecoderview)).decodeFrame(frame, size, size, parameters);
        idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private void bondState(BluetoothDevice device, int state) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    @Test
    public void launcherOpensTheQrScreenForASignedInAccountThatStillNeedsPairing() {
        AccountInfo info = new AccountInfo();
        info.setAccountId("1");
        AccountUtils.saveAccountInfo(app, info);
        // The map SDK's location service that the launcher's location request binds.
        ServiceController<SGLocService> location = Robolectric.buildService(SGLocService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class), location.get().onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartEntry.class);
        ActivityController<StartEntry> entry = Robolectric.buildActivity(StartEntry.class, launch).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(ScanQrActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        location.destroy();
    }

    @Test
    public void scannedWatchIsBondedFoundNearbyAndTheWizardFollows() throws Exception {
        startNodeService(WATCH);
        BluetoothDevice device = adapter.getRemoteDevice(WATCH);
        shadowOf(device).setName(WATCH_NAME);
        shadowOf(device).setCreatedBond(true);
        final ScanQrActivity activity = start();

        scan(PAIR_CODE);
        assertEquals(app.getString(R.string.tips_pairing), dialogText(latestDialog(), R.id.confirm_title));
        // The read frame becomes the screen's background.
        assertTrue(within(Duration.ofSeconds(2), () ->
                ((ImageView) activity.findViewById(R.id.scan_qr_bg)).getDrawable() != null));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bondState(device, BluetoothDevice.BOND_BONDED);

        assertTrue(within(Duration.ofSeconds(20), () ->
                activity.getFragmentManager().findFragmentByTag("key_settings") instanceof SettingsFragment));
        assertEquals(WATCH_NAME, AppPrefs.getDeviceName());
        assertTrue(watch.awaitHandshake(1000));
    }

    @Test
    public void otherRegionsWatchShowsPairFailedAndNothingBonds() throws Exception {
        start();

        scan("https://qr.example/pair?deviceName=Ticwatch2-CD34&deviceAddress=" + WATCH
                + "&versionName=Tic_4.0.0&region=cn");

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.tips_pair_failed_china_msg),
                dialogText(latestDialog(), R.id.confirm_message));
        assertEquals(BluetoothDevice.BOND_NONE, adapter.getRemoteDevice(WATCH).getBondState());
    }

    @Test
    public void versionMismatchOffersTheScannedLink() throws Exception {
        ScanQrActivity activity = start();
        String code = PAIR_CODE.replace("Tic_4.0.0", "Tic_4.1.0_intl");

        scan(code);
        Dialog dialog = latestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.findViewById(R.id.confirm_submit).performClick();

        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(code, browse.getDataString());
    }

    @Test
    public void codeWithoutAddressIsIgnoredAndScanningGoesOn() throws Exception {
        start();

        scan("https://qr.example/pair?deviceName=" + WATCH_NAME);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        scan("https://qr.example/pair?deviceName=Ticwatch2-CD34&deviceAddress=" + WATCH + "&versionName=Tic_4.0.0");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wifiCodeIsIgnoredAndScanningGoesOn() throws Exception {
        start();

        scan("WIFI:S:HomeNet;T:WPA;P:secret123;;");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        scan(PAIR_CODE);
        assertEquals(app.getString(R.string.tips_pairing), dialogText(latestDialog(), R.id.confirm_title));
    }

    @Test
    public void codeWhoseAddressIsNoMacIsIgnoredAndScanningGoesOn() throws Exception {
        start();

        scan(PAIR_CODE.replace(WATCH, "00-11-22-33-55-01"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        scan(PAIR_CODE);
        assertEquals(app.getString(R.string.tips_pairing), dialogText(latestDialog(), R.id.confirm_title));
    }

    @Test
    public void watchBondedAndUnbrokenIsNotBondedAgain() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(WATCH);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(BtVar.SERVICE_UUID)});
        shadowOf(device).setCreatedBond(true);
        start();

        scan(PAIR_CODE);

        assertEquals(app.getString(R.string.bluetooth_already_paired), ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bondedWatchThatNeverShowsUpTimesOut() throws Exception {
        startNodeService(null);
        BluetoothDevice device = adapter.getRemoteDevice(WATCH);
        shadowOf(device).setCreatedBond(true);
        final ScanQrActivity activity = start();
        scan(PAIR_CODE);
        final Dialog pairing = latestDialog();

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bondState(device, BluetoothDevice.BOND_BONDED);

        assertTrue(within(Duration.ofSeconds(45), () -> latestDialog() != pairing));
        assertEquals(app.getString(R.string.tips_pair_timeout), dialogText(latestDialog(), R.id.confirm_title));
        assertFalse(pairing.isShowing());
        latestDialog().findViewById(R.id.confirm_submit).performClick();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("key_settings"));
    }

    @Test
    public void backOnThePairingDialogStopsPairing() throws Exception {
        startNodeService(null);
        start();
        scan(PAIR_CODE);
        Dialog pairing = latestDialog();

        pairing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(pairing.isShowing());

        // A bond that completes afterwards starts no connection checks.
        BluetoothDevice device = adapter.getRemoteDevice(WATCH);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bondState(device, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(pairing, latestDialog());
    }

    @Test
    public void pairButtonOpensBluetoothPairingWhoseSuccessClosesTheScreen() {
        ScanQrActivity activity = start();

        activity.findViewById(R.id.pair_btn).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(99, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("pair_new_device", false));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmedLogoutSignsOutAtTheServiceAndOpensSignIn() throws Exception {
        AccountServiceStandIn service = new AccountServiceStandIn();
        service.start();
        try {
            service.addAccount("13800000001", "hash");
            String session = service.openSession("13800000001");
            AccountInfo info = new AccountInfo();
            info.setAccountId("1");
            info.setSessionId(session);
            AccountUtils.saveAccountInfo(app, info);
            final ScanQrActivity activity = start();

            activity.findViewById(R.id.log_out_btn).performClick();
            latestDialog().findViewById(R.id.confirm_submit).performClick();
            assertFalse(activity.findViewById(R.id.log_out_btn).isEnabled());

            final Intent[] next = new Intent[1];
            assertTrue(within(Duration.ofSeconds(10), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
            assertEquals(AccountHomeActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals("/logout", service.lastRequest().uri);
            assertTrue(TextUtils.isEmpty(AccountManager.getInstance(app).getSessionId()));
        } finally {
            service.stop();
        }
    }

    @Test
    public void logoutFalseHidesTheLogoutButton() {
        ScanQrActivity activity = start(new Intent(app, ScanQrActivity.class).putExtra("logout", false));

        assertEquals(View.GONE, activity.findViewById(R.id.log_out_btn).getVisibility());
    }
}
