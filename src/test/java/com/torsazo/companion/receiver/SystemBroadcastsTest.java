package com.torsazo.companion.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.stream.TimeSyncManager;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import companion.misc.AdbSettings;
import companion.misc.BluetoothNotifier;
import companion.misc.DataMap;
import companion.misc.MessageProto;
import companion.misc.SettingsStore;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The system broadcasts the manifest gives StartReceiver and AppSyncReceiver, sent as the system
 * sends them, with the watch played by FakeWatch behind the bound node service.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {
    private static final String WATCH = "00:11:22:AA:BB:71";
    private static final String ITEM = "wear:/twappstore/package/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-71", "Test Watch");
    private ServiceController<WearableService> service;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        service = WatchLink.connect(app, watch, WATCH);
        assertTrue(MainLooperWaits.until(() -> !SettingsStore.nodeApi.getConnectedNodes(
                TorsazoClient.getInstance()).await().getConnectedNodes().isEmpty()));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void packageBroadcast(String action, String pkg, boolean replacing) throws Exception {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        if (replacing) {
            intent.putExtra(Intent.EXTRA_REPLACING, true);
        }
        deliver(intent);
    }

    /**
     * A broadcast, to each of the app's own receivers that the manifest declares for it.
     * Robolectric registers manifest receivers by their actions only, so its sendBroadcast drops
     * "package:" intents; and the job library's boot receiver would bind its JobManager to this
     * test's context for the tests that follow.
     */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            if (receiver.activityInfo.name.startsWith("com.torsazo.")) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                        .onReceive(app, new Intent(intent));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String pkg, int flags, boolean metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 7;
        info.versionName = "1.7";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.metaData = metaData ? new Bundle() : null;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The started services' classes, in order, emptying the list. */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null) {
                started.add(intent.getComponent().getClassName());
            }
        }
        return started;
    }

    /**
     * The watch's copy of the item at path once it is (or is not) deleted, firing the send
     * queue's flush alarm (the app's puts are not urgent) while idling the main looper.
     */
    private MessageProto.DataItemProto item(String path, boolean deleted) {
        assertTrue(MainLooperWaits.until(() -> {
            MessageProto.DataItemProto item = watch.awaitDataItem(path, 0);
            if (item != null && item.getDeleted() == deleted) {
                return true;
            }
            flush();
            return false;
        }));
        return watch.awaitDataItem(path, 0);
    }

    private void flush() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
    }

    private JSONObject timeMessage(int count) {
        assertTrue(MainLooperWaits.until(() -> timeMessages().size() >= count));
        List<MessageProto.MessageData> sent = timeMessages();
        return JSON.parseObject(new String(sent.get(count - 1).getPayload(), StandardCharsets.UTF_8));
    }

    private List<MessageProto.MessageData> timeMessages() {
        List<MessageProto.MessageData> found = new ArrayList<>();
        for (MessageProto.MessageData message : watch.getMessages()) {
            if ("/datetime/time_changed".equals(message.getPath())) {
                found.add(message);
            }
        }
        return found;
    }

    @Test
    public void aNewTimeZoneReachesTheWatchAsDoesAWatchConnecting() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        long before = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        JSONObject sent = timeMessage(1);
        assertEquals("Asia/Tokyo", sent.getString("timeZone"));
        assertTrue(sent.getBooleanValue("is24Hour"));
        assertTrue(sent.getLongValue("companionTime") >= before);

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        TimeSyncManager.onPeerConnected(app);
        sent = timeMessage(2);
        assertEquals("Asia/Tokyo", sent.getString("timeZone"));
        assertFalse(sent.getBooleanValue("is24Hour"));
    }

    @Test
    public void bootStartsTheAdbHubOnlyWithTheSettingOn() throws Exception {
        startedServices();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(startedServices().contains(AdbHubService.class.getName()));

        app.getSharedPreferences("settings", 0).edit().putBoolean(AdbSettings.KEY_ENABLED, true).commit();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedServices().contains(AdbHubService.class.getName()));
    }

    @Test
    public void bluetoothOnNamesTheConnectedWatchAndOffCancelsTheNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // BluetoothNotifier takes its manager once, from the application that loads it; a process has one.
        ReflectionHelpers.setStaticField(BluetoothNotifier.class, "notificationManager", manager);
        TransmitionClient.getInstance().setIsConnected(true);
        try {
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            assertTrue(MainLooperWaits.until(() -> shadowOf(manager).getNotification(291) != null));
            assertEquals("Test Watch connected", String.valueOf(
                    shadowOf(manager).getNotification(291).extras.getCharSequence(Notification.EXTRA_TEXT)));

            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            assertNull(shadowOf(manager).getNotification(291));
        } finally {
            TransmitionClient.getInstance().setIsConnected(false);
        }
    }

    @Test
    public void removingTheAwAppStartsCheckAwService() throws Exception {
        startedServices();
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.google.android.wearable.app", false);
        assertTrue(startedServices().contains(CheckAwService.class.getName()));
    }

    @Test
    public void aFreshInstallPutsItsItemAndGoesToTheAppStoreService() throws Exception {
        install("com.example.fresh", 0, true);
        startedServices();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", false);
        DataMap item = DataMap.fromByteArray(item(ITEM + "com.example.fresh", false).getData());
        assertEquals("com.example.fresh", item.getString("package_name"));
        assertEquals(7, item.getInt("version_code"));
        assertEquals("1.7", item.getString("version_name"));
        assertFalse(item.getBoolean("compat_mode"));
        assertTrue(startedServices().contains(PackageUpdateService.class.getName()));
    }

    @Test
    public void anUpgradePutsTheItemOnlyOnReplacedAndARealUninstallDeletesIt() throws Exception {
        install("com.example.up", 0, true);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.up", true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.up", true);
        Thread.sleep(300);
        flush();
        assertNull(watch.awaitDataItem(ITEM + "com.example.up", 500));
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.up", false);
        item(ITEM + "com.example.up", false);

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.up", false);
        item(ITEM + "com.example.up", true);
    }

    @Test
    public void aSystemPackageIsNotPassedToTheAppStoreService() throws Exception {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.nometa", 0, false);
        startedServices();
        packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.system", false);
        packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.nometa", false);
        assertFalse(startedServices().contains(PackageUpdateService.class.getName()));
    }

    @Test
    public void aNewCalendarAppIsBlacklisted() throws Exception {
        install("com.example.calendar", 0, false);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setType("vnd.android.cursor.item/event");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.name = "com.example.calendar.EventActivity";
        resolve.activityInfo.packageName = "com.example.calendar";
        resolve.activityInfo.applicationInfo = new ApplicationInfo();
        resolve.activityInfo.applicationInfo.packageName = "com.example.calendar";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, resolve);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.calendar", false);
        assertTrue(MainLooperWaits.until(() -> NotificationDataSetting.getBlacklistPackageName(app)
                .contains("com.example.calendar")));
    }
}
