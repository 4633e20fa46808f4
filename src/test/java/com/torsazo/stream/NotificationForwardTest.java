package com.torsazo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.AssetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.SettingsStore;
import testing.MainLooperWaits;
import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Phone notifications to the watch: NService built and bound as the system binds it once
 * notification access is granted, its notifications added as the system posts them, and the items
 * it writes read back through the phone's data layer (WearableService bound to TorsazoClient). The
 * 400 ms hold runs on a test clock.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardTest {
    private static final String CHAT = "com.example.chat";
    private static final String BLOCKED = "com.example.blocked";
    private static final String SMS_APP = "com.example.sms";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestScheduler clock = new TestScheduler();
    private ServiceController<WearableService> wearable;
    private ServiceController<NService> listener;
    private NService service;

    @Before
    public void setUp() {
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return clock;
            }
        });
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        install(CHAT, "Chat");
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        listener = Robolectric.buildService(NService.class).create().bind();
        service = listener.get();
    }

    @After
    public void tearDown() throws Exception {
        listener.unbind().destroy();
        TorsazoClient.destroy();
        wearable.destroy();
        RxJavaHooks.reset();
        CheckAwService.awPending = false;
        setWatchConnected(false);
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Notification.Builder builder(Context context, String title, String text) {
        return new Notification.Builder(context, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text);
    }

    /** As the system hands a posted notification to the listener. */
    private StatusBarNotification post(String pkg, int id, Notification notification) {
        String key = shadowOf(service).addActiveNotification(pkg, id, notification);
        StatusBarNotification sbn = service.getActiveNotifications(new String[] {key})[0];
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private void cancel(StatusBarNotification sbn) {
        service.cancelNotification(sbn.getKey());
        service.onNotificationRemoved(sbn);
    }

    /** Lets the hold pass, then the data layer's work on the main looper. */
    private void hold(long ms) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The /notify/ items in the phone's data layer. */
    private static List<DataMap> notifyItems() {
        DataItemBuffer items = SettingsStore.dataApi.getDataItems(TorsazoClient.getInstance()).await();
        List<DataMap> found = new ArrayList<>();
        for (DataItem item : items) {
            if (item.getUri().getPath().startsWith("/notify/")) {
                found.add(DataMapItem.fromDataItem(item).getDataMap());
            }
        }
        items.release();
        return found;
    }

    /** Package (or marker) and id of each item, sorted. */
    private static List<String> ids(List<DataMap> items) {
        List<String> ids = new ArrayList<>();
        for (DataMap item : items) {
            ids.add(item.getString("torsazo_pkg") + "#" + item.getInt("torsazo_id"));
        }
        Collections.sort(ids);
        return ids;
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect. */
    private static void setWatchConnected(boolean connected) throws Exception {
        Field flag = TransmitionClient.class.getDeclaredField("mIsConnected");
        flag.setAccessible(true);
        flag.setBoolean(TransmitionClient.getInstance(), connected);
    }

    @Test
    public void aPostedNotificationIsWrittenForTheWatchAfterItsHold() {
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        Notification notification = builder(app, "Ann", "Lunch?")
                .setLargeIcon(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888))
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("answer").setLabel("Answer").build()).build())
                .build();
        StatusBarNotification sbn = post(CHAT, 1, notification);

        hold(399);
        assertTrue(notifyItems().isEmpty());
        hold(1);
        List<DataMap> items = notifyItems();
        assertEquals(1, items.size());
        DataMap item = items.get(0);
        assertEquals(CHAT, item.getString("torsazo_pkg"));
        assertEquals(1, item.getInt("torsazo_id"));
        assertEquals(sbn.getKey(), item.getString("torsazo_key"));
        assertEquals("Chat", item.getString("torsazo_app_name"));
        assertEquals("Ann", item.getString("title_html"));
        assertEquals("Lunch?", item.getString("text_html"));
        // The large icon, an Icon in the extras since API 23, travels as an image asset.
        assertNotNull(AssetUtil.loadBitmapFromAsset(TorsazoClient.getInstance(), item.getAsset("large_icon")));
        DataMap action = item.getDataMapList("actions").get(0);
        assertEquals("Reply", action.getString("title_html"));
        assertEquals("answer", action.getDataMapList("remote_inputs").get(0).getString("return_key"));
    }

    @Test
    public void eachNotificationIsHeldOnItsOwnAndOneRemovedMeanwhileIsNotForwarded() {
        post(CHAT, 1, builder(app, "Ann", "one").build());
        hold(200);
        StatusBarNotification second = post(CHAT, 2, builder(app, "Bob", "two").build());
        hold(100);
        cancel(second);
        post(CHAT, 3, builder(app, "Cid", "three").build());

        hold(200);
        assertEquals(List.of(CHAT + "#1"), ids(notifyItems()));
        hold(400);
        assertEquals(List.of(CHAT + "#1", CHAT + "#3"), ids(notifyItems()));
    }

    @Test
    public void aNotificationRemovedOnThePhoneIsDeletedFromTheWatch() {
        StatusBarNotification sbn = post(CHAT, 1, builder(app, "Ann", "Lunch?").build());
        hold(400);
        assertEquals(1, notifyItems().size());

        cancel(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifyItems().isEmpty());
    }

    @Test
    public void theFiltersDropBlacklistedProgressOngoingAndDefaultSmsNotifications() {
        install(BLOCKED, "Blocked");
        NotificationDataSetting.addAppToBlackList(app, BLOCKED);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_sms", true).commit();

        post(BLOCKED, 1, builder(app, "Ann", "blocked").build());
        post(CHAT, 2, builder(app, "Ann", "copying").setProgress(100, 30, false).build());
        post(CHAT, 3, builder(app, "Ann", "playing").setOngoing(true).build());
        post(SMS_APP, 4, builder(app, "5551234", "Hi").build());
        Bundle sms = new Bundle();
        sms.putBoolean("extra.sms", true);
        post(app.getPackageName(), 5, builder(app, "5551234", "Hi").addExtras(sms).build());
        post(CHAT, 6, builder(app, "Ann", "Lunch?").build());
        hold(400);

        List<DataMap> items = notifyItems();
        assertEquals(List.of(CHAT + "#6", NService.OPTIMIZE_SMS_PKG + "#5"), ids(items));
        for (DataMap item : items) {
            if (item.getInt("torsazo_id") == 5) {
                assertEquals(app.getString(R.string.notification_sms), item.getString("torsazo_app_name"));
            }
        }
    }

    @Test
    public void localOnlyNotificationsAreDroppedWhileAnAwAppIsInCompatMode() {
        assertTrue(PackageUpdateService.setCompatMode(true).await().getStatus().isSuccess());
        // Without an AW app the flag alone does not count.
        checkAw(false);
        install("com.google.android.wearable.app", "Wear OS");
        checkAw(true);

        post(CHAT, 1, builder(app, "Ann", "phone only").setLocalOnly(true).build());
        post(CHAT, 2, builder(app, "Ann", "Lunch?").build());
        hold(400);

        assertEquals(List.of(CHAT + "#2"), ids(notifyItems()));
    }

    /** As the watch's connect starts CheckAwService; its worker answers off the main thread. */
    private void checkAw(final boolean expected) {
        CheckAwService.awPending = !expected;
        CheckAwService.start(app);
        Robolectric.buildService(CheckAwService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        assertTrue(MainLooperWaits.until(() -> CheckAwService.awPending == expected));
    }

    @Test
    public void withMessagePreviewOffNothingIsForwarded() {
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_preview", false).commit();

        post(CHAT, 1, builder(app, "Ann", "Lunch?").build());
        hold(400);

        assertTrue(notifyItems().isEmpty());
    }

    @Test
    public void aQqMessageIsRepostedAsTheAppsOwnAndForwardedUnderItsMarker() throws Exception {
        setWatchConnected(true);
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_qq", true).commit();

        post(NService.QQ_PKG, 1, builder(app, "Ann", "hi").setTicker("Ann(Team): hi").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification own = shadowOf(nm).getNotification("Team", "Team".hashCode());
        assertEquals("Ann:hi", own.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(own.extras.getBoolean(NService.IS_QQ));
        // The system hands the app's own notification back to the listener.
        post(app.getPackageName(), "Team".hashCode(), own);
        hold(400);

        List<DataMap> items = notifyItems();
        assertEquals(List.of(NService.OPTIMIZE_QQ_PKG + "#" + "Team".hashCode()), ids(items));
        assertFalse(items.get(0).getString("text_html").isEmpty());
    }
}
