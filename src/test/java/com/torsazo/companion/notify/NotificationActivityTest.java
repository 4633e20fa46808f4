package com.torsazo.companion.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.NotificationActivity;
import com.torsazo.companion.NotificationHelpActivity;
import com.torsazo.companion.NotificationHelpMoreActivity;
import com.torsazo.companion.NotifyBlacklistActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.stream.NService;
import com.torsazo.stream.sms.SmsReceiver;
import com.torsazo.watch.TransmitionClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import companion.misc.ChannelConfig;
import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;
import companion.misc.MessageProto;
import companion.misc.SettingsStore;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The notification settings screen as MainActivity's item_notification_center opens it (a plain
 * intent), with the watch played by FakeWatch through WearableService and TorsazoClient; and the
 * help pages its help icons open.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private static final String WATCH = "00:11:22:33:44:88";
    private static final String PRIVACY = "/companion/sync_notification_privacy_state";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-notify", "Test Watch");
    private ServiceController<WearableService> wearable;
    private ActivityController<NotificationActivity> screen;

    @Before
    public void setUp() throws Exception {
        // As CompanionApplication.onCreate does: every screen reports its page events.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // The app's listener service takes MESSAGE_RECEIVED, as the manifest declares it.
        ServiceInfo listener = new ServiceInfo();
        listener.packageName = app.getPackageName();
        listener.name = "com.torsazo.watch.DataLayerListenerService";
        listener.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(listener);
        IntentFilter filter = new IntentFilter("com.torsazo.android.wearable.MESSAGE_RECEIVED");
        filter.addDataScheme("wear");
        shadowOf(app.getPackageManager()).addIntentFilterForService(
                new ComponentName(app.getPackageName(), listener.name), filter);
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        idle();
        assertTrue(MainLooperWaits.handshake(watch));
        await(() -> !SettingsStore.nodeApi.getConnectedNodes(TorsazoClient.getInstance()).await()
                .getConnectedNodes().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        setWatchConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect and disconnect. */
    private static void setWatchConnected(boolean connected) {
        TransmitionClient.getInstance().setIsConnected(connected);
    }

    private NotificationActivity open() {
        screen = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class)).setup();
        return screen.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
    }

    private static boolean isOn(View toggle) {
        return shadowOf(((ImageView) toggle).getDrawable()).getCreatedFromResId() == R.drawable.toggle_on;
    }

    private List<String> sentPrivacy() {
        List<String> sent = new ArrayList<>();
        for (MessageProto.MessageData message : watch.getMessages()) {
            if (PRIVACY.equals(message.getPath())) {
                sent.add(new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }
        return sent;
    }

    private void grantListenerAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.torsazo.stream.NService");
    }

    @Test
    public void theSwitchesWriteTheirKeysAndPreviewOffMakesTheOtherRowsInert() {
        NotificationActivity activity = open();
        assertEquals(app.getString(R.string.notification_disabled),
                ((TextView) activity.findViewById(R.id.notification_status)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.default_sms_reply_layout).getVisibility());
        grantListenerAccess();
        screen.pause().resume();
        assertEquals(app.getString(R.string.notification_enabled),
                ((TextView) activity.findViewById(R.id.notification_status)).getText().toString());

        activity.findViewById(R.id.switch_skip_screen_on).performClick();
        assertTrue(prefs().getBoolean("screen_on_skip", false));
        activity.findViewById(R.id.switch_view).performClick();

        assertFalse(prefs().getBoolean("message_preview", true));
        assertEquals(View.GONE, activity.findViewById(R.id.switch_sms).getVisibility());
        assertFalse(activity.findViewById(R.id.blacklist).isClickable());
        assertFalse(activity.findViewById(R.id.smart_notification).isClickable());
        // This build is the overseas one (is_oversea): no QQ row and no smart push row.
        assertEquals(View.GONE, activity.findViewById(R.id.qq_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.smart_notification).getVisibility());
    }

    @Test
    public void withoutListenerAccessSmsOnTurnsBackOffEverywhereAndOpensTheSystemSettings() {
        NotificationActivity activity = open();

        activity.findViewById(R.id.switch_sms).performClick();

        assertFalse(isOn(activity.findViewById(R.id.switch_sms)));
        assertEquals(View.GONE, activity.findViewById(R.id.default_sms_reply_layout).getVisibility());
        assertFalse(prefs().getBoolean("message_sms", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, smsReceiverState());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        screen.pause().stop().destroy();
        assertFalse(isOn(open().findViewById(R.id.switch_sms)));

        // With access and NService connected, the check after 500 ms leaves it on.
        grantListenerAccess();
        ServiceController<NService> listener = Robolectric.buildService(NService.class).create();
        listener.get().onListenerConnected();
        try {
            screen.get().findViewById(R.id.switch_sms).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(isOn(screen.get().findViewById(R.id.switch_sms)));
            assertTrue(prefs().getBoolean("message_sms", false));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, smsReceiverState());
        } finally {
            listener.destroy();
        }
    }

    private int smsReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SmsReceiver.class));
    }

    @Test
    public void privacyWhileConnectedSendsItsStateAndTheWatchReplySetsItSilently() throws Exception {
        prefs().edit().putBoolean("message_privacy", false).commit();
        setWatchConnected(true);
        NotificationActivity activity = open();
        await(() -> sentPrivacy().contains(""));

        activity.findViewById(R.id.switch_privacy).performClick();
        await(() -> sentPrivacy().contains("true"));
        assertTrue(prefs().getBoolean("message_privacy", false));

        watch.injectMessage(PRIVACY, "false".getBytes(StandardCharsets.UTF_8));
        await(() -> !prefs().getBoolean("message_privacy", true));
        assertFalse(isOn(activity.findViewById(R.id.switch_privacy)));
        Thread.sleep(200);
        idle();
        assertFalse(sentPrivacy().contains("false"));
    }

    @Test
    public void privacyWhileNotConnectedGoesBackWithAToast() {
        NotificationActivity activity = open();

        activity.findViewById(R.id.switch_privacy).performClick();

        assertTrue(isOn(activity.findViewById(R.id.switch_privacy)));
        assertTrue(prefs().getBoolean("message_privacy", true));
        assertEquals(app.getString(R.string.notification_privacy_fail_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowsOpenTheirScreens() {
        NotificationActivity activity = open();

        activity.findViewById(R.id.blacklist).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NotifyBlacklistActivity.class.getName(), editor.getComponent().getClassName());
        activity.findViewById(R.id.smart_notification).performClick();
        Intent push = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), push.getComponent().getClassName());
        assertTrue(push.getStringExtra("url").startsWith("https://push-config.example?user_id="));
        activity.findViewById(R.id.iv_ic_privacy_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, help.getIntExtra("pos", -1));
        assertEquals(app.getString(R.string.notification_privacy_help_title), help.getStringExtra("title"));
    }

    @Test
    public void theSmsHelpSecondTipListsEachPhoneWithTheSecondTip() {
        Intent intent = new Intent(app, NotificationHelpActivity.class).putExtra("pos", 0);
        NotificationHelpActivity help = Robolectric.buildActivity(NotificationHelpActivity.class, intent).setup().get();

        help.findViewById(R.id.sms_help_tip_two_tv).performClick();
        Intent more = shadowOf(help).getNextStartedActivity();
        assertEquals(1, more.getIntExtra("settings", -1));
        NotificationHelpMoreActivity page = Robolectric.buildActivity(NotificationHelpMoreActivity.class, more)
                .setup().get();

        ListView list = page.findViewById(R.id.sms_help_more_settings_list);
        String[] phones = app.getResources().getStringArray(R.array.sms_help_tip_phones);
        String[] tips = app.getResources().getStringArray(R.array.sms_help_tip_two_contents);
        assertEquals(phones.length, list.getAdapter().getCount());
        for (int i = 0; i < phones.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(phones[i], ((TextView) row.findViewById(R.id.phone_tv)).getText().toString());
            assertEquals(tips[i], ((TextView) row.findViewById(R.id.content_tv)).getText().toString());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }
}
