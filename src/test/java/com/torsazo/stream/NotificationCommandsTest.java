package com.torsazo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import companion.misc.Asset2;
import companion.misc.DataChangedEvent;
import companion.misc.DataEvent;
import companion.misc.DataItem;
import companion.misc.DataMap;

/**
 * The watch's notification commands and dismissals, as they reach the phone: a watch message through
 * MessageDispatcher to StreamManagerReceiver (registered under "/notify" as
 * CompanionApplication.registerWearMessageReceiver does), and a data event through
 * DataEventDispatcher to the NotificationDataEventReceiver that NService registers. NService is built
 * and bound as the system binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCommandsTest {
    private static final String CHAT = "com.example.chat";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WearableService> wearable;
    private ServiceController<NService> listener;
    private NService service;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        listener = Robolectric.buildService(NService.class).create().bind();
        service = listener.get();
        MessageDispatcher.registerReceiver("/notify", new StreamManagerReceiver());
        settings = app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/notify");
        listener.unbind().destroy();
        TorsazoClient.destroy();
        wearable.destroy();
    }

    private void fromWatch(String path, byte[] payload) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node", path, payload), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fromWatch(String path, String payload) {
        fromWatch(path, payload.getBytes(StandardCharsets.UTF_8));
    }

    /** A delete of the item at path, as the watch's dismissal reaches the phone. */
    private static void deletedOnWatch(String path) {
        final Uri uri = new Uri.Builder().scheme("wear").authority("watch-node").path(path).build();
        final DataItem item = new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return null;
            }

            @Override
            public Map<String, Asset2> getAssets() {
                return null;
            }
        };
        DataEventDispatcher.dispatchDataEvent(new DataChangedEvent(new DataEvent() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public int getType() {
                return DataEvent.TYPE_DELETED;
            }
        }), RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StatusBarNotification active(int id, Notification notification) {
        String key = shadowOf(service).addActiveNotification(CHAT, id, notification);
        return service.getActiveNotifications(new String[] {key})[0];
    }

    private boolean isActive(StatusBarNotification sbn) {
        return service.getActiveNotifications(new String[] {sbn.getKey()}).length > 0;
    }

    private static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Ann").setContentText("Lunch?");
    }

    private ShadowSmsManager.TextSmsParams sentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void sendActionFiresTheActionWithTheWatchsReply() {
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("chat.reply"), PendingIntent.FLAG_MUTABLE);
        StatusBarNotification sbn = active(1, builder(app).addAction(new Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build()).build());
        DataMap command = new DataMap();
        command.put("torsazo_pkg", CHAT);
        command.put("torsazo_key", sbn.getKey());
        command.put("torsazo_id", 1);
        command.put("action_index", 0);
        DataMap results = new DataMap();
        results.put("answer", "On my way");
        command.put("remote_input_results", results);

        fromWatch("/notify/notification_send_action", command.toBytes());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent fired = sent.get(sent.size() - 1);
        assertEquals("chat.reply", fired.getAction());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(fired).getCharSequence("answer").toString());
    }

    @Test
    public void openOnPhoneFiresTheContentIntentAndCancelsAnAutoCancelNotification() {
        PendingIntent open = PendingIntent.getBroadcast(app, 0, new Intent("chat.open"), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification sbn = active(1, builder(app).setContentIntent(open).setAutoCancel(true).build());

        fromWatch("/notify/notification_open_on_phone",
                "{\"packageName\":\"" + CHAT + "\",\"id\":1,\"key\":\"" + sbn.getKey() + "\"}");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("chat.open", sent.get(sent.size() - 1).getAction());
        assertFalse(isActive(sbn));
    }

    @Test
    public void replySmsSendsTheTextToTheNumber() {
        fromWatch("/notify/notification_reply_sms", "{\"number\":\"5551234\",\"body\":\"On my way\"}");

        assertEquals("5551234", sentSms().getDestinationAddress());
        assertEquals("On my way", sentSms().getText());
    }

    @Test
    public void addBlackListBlacklistsTheAppAndTheSmsNameStandsForTheDefaultSmsApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        fromWatch("/notify/notification_add_black_list", "{\"packageName\":\"" + CHAT + "\"}");
        fromWatch("/notify/notification_add_black_list", "{\"packageName\":\"com.android.mms\"}");

        assertEquals(List.of(CHAT, "com.example.sms"), NotificationDataSetting.getBlacklistPackageName(app));
    }

    @Test
    public void theQqMarkerSwitchesQqMessagesOffAndListsNothing() {
        settings.edit().putBoolean("message_qq", true).commit();

        fromWatch("/notify/notification_add_black_list", "{\"packageName\":\"com.torsazo.op.qq\"}");

        assertFalse(settings.getBoolean("message_qq", true));
        assertTrue(NotificationDataSetting.getBlacklistPackageName(app).isEmpty());
    }

    @Test
    public void aCommandWhosePayloadDoesNotParseChangesNothing() {
        fromWatch("/notify/notification_add_black_list", CHAT);
        fromWatch("/notify/notification_reply_sms", "{\"number\":");

        assertTrue(NotificationDataSetting.getBlacklistPackageName(app).isEmpty());
        assertNull(sentSms());
    }

    @Test
    public void aDismissOnTheWatchCancelsThePhoneNotification() {
        StatusBarNotification sbn = active(1, builder(app).build());

        deletedOnWatch("/notify/" + StreamManagerReceiver.getNotificationKey(sbn));

        assertFalse(isActive(sbn));
    }

    @Test
    public void theDeleteAPhoneRemovalCausedIsNotTurnedIntoACancel() {
        StatusBarNotification sbn = active(1, builder(app).build());
        // The phone removed it (the listener hears it); the app posts the same again meanwhile.
        service.onNotificationRemoved(sbn);

        deletedOnWatch("/notify/" + StreamManagerReceiver.getNotificationKey(sbn));

        assertTrue(isActive(sbn));
    }

    @Test
    public void aDismissedMarkerItemAsksForTheAppsOwnNotification() {
        // What NService hears: a marker names no package, so the cancel names the app's own. (NService
        // then cancels by package, tag and id, which Robolectric's listener shadow does not take.)
        List<Intent> cancels = new ArrayList<>();
        BroadcastReceiver nservice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(nservice,
                new IntentFilter(NService.CANCEL_NOTIFICATION_FROM_WEAR));

        deletedOnWatch("/notify/" + NService.OPTIMIZE_QQ_PKG + "/7/null");

        LocalBroadcastManager.getInstance(app).unregisterReceiver(nservice);
        assertEquals(app.getPackageName(), cancels.get(0).getStringExtra("packageName"));
        assertEquals(7, cancels.get(0).getIntExtra("id", 0));
    }
}
