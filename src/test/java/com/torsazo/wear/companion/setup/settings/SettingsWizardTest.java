package com.torsazo.wear.companion.setup.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.contacts.ContactUpdateService;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.backup.RestoreBackupFragment;
import com.torsazo.wear.companion.setup.settings.direction.CrownChooseFragment;
import com.torsazo.wear.companion.setup.settings.direction.HandChooseFragment;
import com.torsazo.wear.companion.setup.settings.secret.SecretCreateFragment;
import com.torsazo.wear.companion.setup.settings.secret.SecretDrawFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncReadyFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncStartFragment;
import com.torsazo.wear.settings.SettingsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import standin.AccountServiceStandIn;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The settings wizard that follows a QR pairing, run by its pages' own buttons; the account service
 * and the watch are their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsWizardTest {
    private static final String WATCH = "00:11:22:33:66:01";
    private static final String ACCOUNT = "13800000002";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountServiceStandIn service = new AccountServiceStandIn();
    private ActivityController<ScanQrActivity> screen;
    private SettingsFragment wizard;
    private ServiceController<WearableService> nodeService;
    private FakeWatch watch;

    @Before
    public void setUp() throws Exception {
        service.start();
        service.addAccount(ACCOUNT, "hash");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (nodeService != null) {
            TorsazoClient.destroy();
            nodeService.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
        service.stop();
    }

    private void connectWatch() throws Exception {
        watch = new FakeWatch("watch-node-wizard", "Test Watch");
        nodeService = WatchLink.connect(app, watch, WATCH);
    }

    /** Signs in (the session the service knows, or another) and opens the wizard as a pairing ends. */
    private void openWizard(boolean knownSession) {
        AccountInfo info = new AccountInfo();
        info.setAccountId("1");
        info.setSessionId(knownSession ? service.openSession(ACCOUNT) : "unknown-session");
        AccountUtils.saveAccountInfo(app, info);
        screen = Robolectric.buildActivity(ScanQrActivity.class).setup();
        screen.get().switchFragmentByKey("key_settings");
        idle();
        wizard = (SettingsFragment) screen.get().getFragmentManager().findFragmentByTag("key_settings");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        return wizard.getFragmentAdapter().getItem(wizard.getViewPager().getCurrentItem());
    }

    private void tap(int id) {
        page().getView().findViewById(id).performClick();
        idle();
    }

    private List<Class<?>> pages() {
        List<Class<?>> classes = new ArrayList<>();
        for (Fragment f : wizard.getFragmentAdapter().getData()) {
            classes.add(f.getClass());
        }
        return classes;
    }

    /** Hand and crown on, then the screen lock skipped: the backup page shows. */
    private RestoreBackupFragment toBackupPage() {
        tap(R.id.next_btn);
        tap(R.id.next_btn);
        tap(R.id.skip);
        assertTrue(page() instanceof RestoreBackupFragment);
        return (RestoreBackupFragment) page();
    }

    private boolean shows(final int id) {
        return MainLooperWaits.until(() -> page().getView().findViewById(id).getVisibility() == View.VISIBLE);
    }

    private int backupRequests() {
        int count = 0;
        for (AccountServiceStandIn.Recorded r : service.requests()) {
            if (r.uri.startsWith("/setting?")) {
                count++;
            }
        }
        return count;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private MessageProto.MessageData fromApp(String path) {
        MessageProto.MessageData message = watch.awaitMessage(path, 5000);
        assertNotNull(path, message);
        return message;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void backupOfTheAccountIsShownAndItsOkKeepsTheSettings() {
        SettingsInfo backup = new SettingsInfo();
        backup.deviceName = "Old Watch";
        backup.dateFormat = "yyyy/MM/dd";
        backup.time = 1700000000000L;
        service.setBackup(ACCOUNT, JSON.toJSONString(backup));
        openWizard(true);
        assertEquals(1.0f, page().getView().getAlpha(), 0);
        assertEquals(0.3f, wizard.getFragmentAdapter().getItem(1).getView().getAlpha(), 0);

        RestoreBackupFragment restore = toBackupPage();
        assertTrue(shows(R.id.backup_layout));
        assertEquals("Old Watch", text(restore, R.id.device_name));
        assertEquals(1.0f, restore.getView().getAlpha(), 0);
        tap(R.id.confirm_btn);

        assertEquals("Old Watch", screen.get().getSettingsInfo().deviceName);
        assertEquals(1700000000000L, screen.get().getSettingsInfo().time);
        assertTrue(page() instanceof SyncReadyFragment);
    }

    @Test
    public void failedBackupRequestShowsRetryWhoseTapAsksAgain() {
        openWizard(false);
        toBackupPage();
        assertTrue(shows(R.id.retry_layout));
        assertEquals(1, backupRequests());

        tap(R.id.retry_layout);

        assertTrue(MainLooperWaits.until(() -> backupRequests() == 2));
        assertTrue(shows(R.id.retry_layout));
    }

    @Test
    public void accountWithoutBackupShowsTheEmptyView() {
        openWizard(true);
        toBackupPage();

        assertTrue(shows(R.id.empty_tv));
        assertEquals(app.getString(R.string.backup_btn_back), text(page(), R.id.confirm_btn));
    }

    @Test
    public void skippingTheLockAddsOnlyReadyAndStartAndBackFromBackupRemovesThem() {
        openWizard(true);
        toBackupPage();
        List<Class<?>> expected = new ArrayList<>();
        expected.add(HandChooseFragment.class);
        expected.add(CrownChooseFragment.class);
        expected.add(SecretCreateFragment.class);
        expected.add(RestoreBackupFragment.class);
        expected.add(SyncReadyFragment.class);
        expected.add(SyncStartFragment.class);
        assertEquals(expected, pages());

        tap(R.id.back);

        assertEquals(expected.subList(0, 3), pages());
        assertTrue(page() instanceof SecretCreateFragment);
    }

    @Test
    public void rightHandIsToldToTheWatchAndStored() throws Exception {
        connectWatch();
        openWizard(true);

        ((ViewGroup) page().getView().findViewById(R.id.hand_toggle)).getChildAt(1).performClick();
        idle();
        assertEquals("0", new String(fromApp("/setup/msg_hand").getPayload(), StandardCharsets.UTF_8));
        tap(R.id.next_btn);

        assertEquals("HAND_RIGHT", AppPrefs.getHand(app));
        assertTrue(page() instanceof CrownChooseFragment);
    }

    @Test
    public void settingALockAsksTheWatchAndItsDoneShowsSuccess() throws Exception {
        connectWatch();
        openWizard(true);
        tap(R.id.next_btn);
        tap(R.id.next_btn);

        tap(R.id.confirm_btn);
        assertEquals("default", new String(fromApp("/setup/msg_set_password").getPayload(), StandardCharsets.UTF_8));
        final SecretDrawFragment draw = (SecretDrawFragment) wizard.getFragmentAdapter().getItem(4);
        watch.injectMessage("/setup/msg_done_set_password", new byte[0]);

        assertTrue(MainLooperWaits.until(() -> draw.getView().findViewById(R.id.confirm_btn).isEnabled()));
        assertEquals(app.getString(R.string.secret_draw_success), text(draw, R.id.content));
    }

    @Test
    public void firstSyncSendsTheSettingsStartsTheSyncsAndOpensHome() throws Exception {
        connectWatch();
        SettingsInfo backup = new SettingsInfo();
        backup.deviceName = "Old Watch";
        service.setBackup(ACCOUNT, JSON.toJSONString(backup));
        openWizard(true);
        toBackupPage();
        assertTrue(shows(R.id.backup_layout));
        tap(R.id.confirm_btn);
        startedServices();

        tap(R.id.confirm_btn);
        assertArrayEquals(new byte[1], fromApp("/setup/msg_start_sync").getPayload());
        assertEquals("Old Watch", JSON.parseObject(new String(fromApp("/setup/msg_sync_settings").getPayload(),
                StandardCharsets.UTF_8), SettingsInfo.class).deviceName);
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(DataSyncService.class.getName()));
        assertTrue(started.toString(), started.contains(ContactUpdateService.class.getName()));
        assertTrue(started.toString(), started.contains(CalendarSyncIntentService.class.getName()));

        final SyncStartFragment sync = (SyncStartFragment) page();
        watch.injectMessage("/setup/msg_done_sync", new byte[0]);
        assertTrue(MainLooperWaits.until(() -> sync.getView().findViewById(R.id.confirm_btn).getVisibility() == View.VISIBLE));
        assertFalse(AppPrefs.needsPairing(app));
        tap(R.id.confirm_btn);

        Intent home = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("watch_paired", false));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void failedSettingsSendIsRepeatedWhileThePageShows() throws Exception {
        connectWatch();
        SettingsInfo backup = new SettingsInfo();
        backup.deviceName = "Old Watch";
        service.setBackup(ACCOUNT, JSON.toJSONString(backup));
        openWizard(true);
        toBackupPage();
        assertTrue(shows(R.id.backup_layout));
        tap(R.id.confirm_btn);
        startedServices();
        // The watch goes away: every send of the settings fails.
        final CountDownLatch gone = new CountDownLatch(1);
        MmsHost.nodeListeners.add(new NodeApi.NodeListener() {
            @Override
            public void onPeerConnected(Node peer) {
            }

            @Override
            public void onPeerDisconnected(Node peer) {
                gone.countDown();
            }
        });
        watch.close();
        assertTrue(gone.await(5, TimeUnit.SECONDS));

        page().getView().findViewById(R.id.confirm_btn).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int healthSyncs = 0;
        for (int i = 0; i < 500 && healthSyncs < 3; i++) {
            main.runOneTask();
            healthSyncs += Collections.frequency(startedServices(), DataSyncService.class.getName());
            Thread.sleep(2);
        }
        assertTrue("health sync starts: " + healthSyncs, healthSyncs >= 3);
    }
}
