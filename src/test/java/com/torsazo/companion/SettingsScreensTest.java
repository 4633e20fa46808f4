package com.torsazo.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import companion.misc.AdbBluetoothController;
import companion.misc.AdbSettings;
import companion.misc.AppPrefs;
import companion.misc.AppSettings;
import companion.misc.ChannelConfig;
import companion.misc.ChannelHandler;
import companion.misc.DeviceIdProvider;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The settings screens that the home screen opens (About, Advanced settings, Battery optimisation,
 * Cloud sync), each started with the intent MainActivity sends; the watch, where one is needed, is
 * FakeWatch on the node service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private static final String WATCH = "00:11:22:AA:BB:F3";
    private static final String RESTART = "/companion/request_restart";

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeWatch watch;
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        // One controller a process; each test's application is a new process.
        Field instance = AdbBluetoothController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (watch != null) {
            setWatchConnected(false);
            TorsazoClient.destroy();
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService.onPeerConnected sets it. */
    private static void setWatchConnected(boolean connected) throws Exception {
        Field flag = TransmitionClient.class.getDeclaredField("mIsConnected");
        flag.setAccessible(true);
        flag.setBoolean(TransmitionClient.getInstance(), connected);
    }

    private void connectWatch() throws Exception {
        watch = new FakeWatch("watch-node-settings", "Test Watch");
        wearable = WatchLink.connect(app, watch, WATCH);
        setWatchConnected(true);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    @Test
    public void aboutsHomeRowOpensTheOverseasHomePageOnAnOverseasBuild() {
        AboutActivity about = open(AboutActivity.class);

        about.findViewById(R.id.home_web).performClick();

        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://en.watchmaker.example/", browser.getStringExtra("url"));
        assertEquals(app.getString(R.string.home_web), browser.getStringExtra("key_title"));
    }

    @Test
    public void aLongPressOnThePhoneIdCopiesIt() {
        AdvanceSettingActivity settings = open(AdvanceSettingActivity.class);
        String shown = ((TextView) settings.findViewById(R.id.tv_phone_device_id_text)).getText().toString();

        settings.findViewById(R.id.phone_device_id_container).performLongClick();

        assertEquals(DeviceIdProvider.getDeviceId(app), shown);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.tip_saved_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdbSwitchStartsTheHubAndItsStateShowsInTheStatusLine() {
        AdvanceSettingActivity settings = open(AdvanceSettingActivity.class);
        TextView status = settings.findViewById(R.id.bluetooth_debug_status);
        // The services the app's start started.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        settings.findViewById(R.id.bluetooth_switch).performClick();

        assertTrue(AdbSettings.isEnabled(app));
        assertEquals(AdbHubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, status.getVisibility());
        app.sendStickyBroadcast(new Intent("com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED")
                .putExtra("service_running", true).putExtra("host_connected", true)
                .putExtra("target_connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Computer: connected, watch: not connected", status.getText().toString());

        settings.findViewById(R.id.bluetooth_switch).performClick();

        assertFalse(AdbSettings.isEnabled(app));
        assertEquals(AdbHubService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void developerModeOffWithAwModeOnAsksAndOkTurnsCompatModeOffAndRestartsTheWatch() throws Exception {
        connectWatch();
        PackageUpdateService.setCompatMode(true).await();
        AdvanceSettingActivity settings = open(AdvanceSettingActivity.class);

        // The AW row opens the AW page with the compat-mode check's answer.
        Intent aw = awPageAfterTheCheck(settings);
        assertEquals(AwWarningActivity.class.getName(), aw.getComponent().getClassName());
        assertTrue(aw.getBooleanExtra("isaw", false));

        settings.findViewById(R.id.developer_mode_switch).performClick();

        assertFalse(AppSettings.isDevelopMode(app));
        assertEquals(app.getString(R.string.aw_disable_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_message)).getText().toString());
        assertFalse(settings.isFinishing());
        // Cancel leaves compat mode on and the watch running.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(PackageUpdateService.isCompatModeEnabled());
        assertNull(watch.awaitMessage(RESTART, 500));

        // Back with developer mode on, OK turns compat mode off and restarts the watch 5 s later.
        AppPrefs.setDeveloperMode(app, true);
        settings = open(AdvanceSettingActivity.class);
        awPageAfterTheCheck(settings);
        settings.findViewById(R.id.developer_mode_switch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertTrue(settings.isFinishing());
        assertFalse(PackageUpdateService.isCompatModeEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(MainLooperWaits.until(() -> watch.awaitMessage(RESTART, 0) != null));
        assertArrayEquals(new byte[] {1}, watch.awaitMessage(RESTART, 0).getPayload());
    }

    /** Taps the AW row once the screen's compat-mode check has answered: the AW page it opens. */
    private Intent awPageAfterTheCheck(AdvanceSettingActivity settings) {
        settings.findViewById(R.id.aw_mode).performClick();
        Intent[] aw = new Intent[1];
        assertTrue(MainLooperWaits.until(() -> (aw[0] = shadowOf(app).getNextStartedActivity()) != null));
        return aw[0];
    }

    @Test
    public void continueAsksTheSystemAndItsConsentClosesTheScreen() {
        BatteryOptimizeActivity screen = open(BatteryOptimizeActivity.class);

        screen.findViewById(R.id.confirm).performClick();

        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeOnCloudSyncTurnsCloudSyncOff() throws Exception {
        new ChannelConfig(app).setCsEnabled(true);
        connectWatch();
        assertTrue(ChannelHandler.getInstance().isCsEnabled());
        CloudSyncActivity screen = open(CloudSyncActivity.class);

        screen.findViewById(R.id.close_cloud_sync_btn).performClick();

        assertTrue(MainLooperWaits.until(() -> !ChannelHandler.getInstance().isCsEnabled()));
        assertTrue(screen.isFinishing());
    }
}
