package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.operation.PopUpMananger;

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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.ChannelConfig;
import companion.misc.HealthSection;
import companion.misc.MessageHubHolder;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.SportDataSourceProvider;
import standin.FakeWatch;
import standin.MqttBrokerStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The home screen's live state with the paired watch (FakeWatch) connected through the node
 * service, as StartEntry opens the screen for a signed-in, paired user.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLiveTest {
    private static final String WATCH = "00:11:22:AA:BB:E1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-home", "Test Watch");
    private ServiceController<WearableService> service;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // One pop-up queue per process; each test has a new application.
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-1");
        AccountUtils.saveAccountInfo(app, account);
        AppPrefs.saveDeviceAddress(app, WATCH);
        service = WatchLink.connect(app, watch, WATCH);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private MainActivity open() {
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static boolean shown(MainActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theNearbyWatchShowsTheConnectedHeaderWithItsBatteryAndADisconnectTurnsItOff() throws Exception {
        final MainActivity home = open();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));
        assertFalse(shown(home, R.id.disconnect_view));

        assertNotNull(watch.awaitMessage("/companion/sync_wear_battery", 5000));
        watch.injectMessage("/companion/sync_wear_battery", "87".getBytes(StandardCharsets.UTF_8));
        final TextView battery = (TextView) home.findViewById(R.id.battery_tv);
        assertTrue(MainLooperWaits.until(() -> "87".equals(battery.getText().toString())));

        assertTrue(menuItem(home, R.id.disconnect_device).isEnabled() && menuItem(home, R.id.find_watch).isEnabled());

        watch.close();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.disconnect_view)));
        assertFalse(shown(home, R.id.connected_view));
        assertEquals(app.getString(R.string.disconnect_text),
                ((TextView) home.findViewById(R.id.disconnect_title)).getText().toString());
        assertFalse(menuItem(home, R.id.disconnect_device).isEnabled() || menuItem(home, R.id.find_watch).isEnabled());
    }

    private static MenuItem menuItem(MainActivity home, int id) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void todaysSavedStepsShowAsTheStepCount() {
        final MainActivity home = open();
        HealthSection section = new HealthSection();
        section.time = (int) (System.currentTimeMillis() / 1000);
        section.steps = 321;
        SportDataSourceProvider.get().saveSportItem(section, false);

        final TextView steps = (TextView) home.findViewById(R.id.step_tv);
        assertTrue(MainLooperWaits.until(() -> "321".equals(steps.getText().toString())));
    }

    @Test
    public void theMenusDisconnectAsksTheDataLayerToDisconnect() {
        final MainActivity home = open();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));
        assertTrue(new ChannelConfig(app).isBtEnabled());

        shadowOf(home).clickMenuItem(R.id.disconnect_device);
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.disconnect_view)));
        assertFalse(menuItem(home, R.id.disconnect_device).isEnabled());
        assertFalse(new ChannelConfig(app).isBtEnabled());
    }

    @Test
    public void withNotificationAccessOffTheGuideReplacesTheDrawerUntilItsButtonOpensTheSettings() {
        AppPrefs.setGuidePopupsShown(true);
        final MainActivity home = open();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));
        assertTrue(shown(home, R.id.drawer_layout));
        // The start's watchdog finds the notification service unbound and, 40 s after the start,
        // tells the screen (ACTION_TRIGGER_NSERVICE).
        shadowOf(Looper.getMainLooper()).idleFor(41, TimeUnit.SECONDS);
        assertTrue(MainLooperWaits.until(() -> home.findViewById(R.id.btn_authorized) != null
                && home.findViewById(R.id.btn_authorized).isShown()));
        assertFalse(shown(home, R.id.drawer_layout));

        home.findViewById(R.id.btn_authorized).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shown(home, R.id.drawer_layout));
        assertFalse(home.findViewById(R.id.btn_authorized).isShown());
    }

    /** A watch node as the data layer reports it in its peer events. */
    private static Node node(final boolean nearby) {
        return new Node() {
            @Override
            public String getId() {
                return "watch-node-home";
            }

            @Override
            public String getDisplayName() {
                return "Test Watch";
            }

            @Override
            public boolean isNearby() {
                return nearby;
            }
        };
    }

    @Test
    public void aWatchReachedOnlyThroughTheCloudShowsTheCloudStrip() throws Exception {
        // The hub is one per process; each test has a new application.
        ReflectionHelpers.setStaticField(MessageHubHolder.class, "messageHub", null);
        MqttBrokerStandIn broker = MqttBrokerStandIn.start();
        try {
            final MainActivity home = open();
            assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));

            // Bluetooth off by the menu, cloud sync on (its default): the cloud channel takes the watch.
            shadowOf(home).clickMenuItem(R.id.disconnect_device);
            assertTrue(MainLooperWaits.until(() -> shown(home, R.id.disconnect_view)));
            assertTrue(MainLooperWaits.until(() -> shown(home, R.id.cloud_sync_view) || shown(home, R.id.connected_view)));
            assertTrue(shown(home, R.id.disconnect_view) && shown(home, R.id.cloud_sync_view));
            assertFalse(shown(home, R.id.connected_view));
        } finally {
            // The hub retries its connection for good: stop it, so it cannot push a later test's
            // hub off the broker; first, so the broker's going reaches no screen while it closes.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("MessageHubImpl".equals(looper.getThread().getName())) {
                    looper.quit();
                }
            }
            broker.stop();
        }
    }

    @Test
    public void aPeerEventQueuedWhileTheScreenClosesDoesNotReachIt() throws Exception {
        final MainActivity home = open();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));
        screen.pause().stop();

        // As ChannelHandler tells the node listeners that the watch left: the screen's call waits
        // on the main looper, which runs it after onDestroy has removed the screen's listener.
        for (NodeApi.NodeListener listener : MmsHost.nodeListeners) {
            listener.onPeerDisconnected(node(true));
        }
        screen.destroy();
        screen = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectedNodesAnswerThatComesAfterAPeerEventDoesNotOverrideIt() throws Exception {
        final MainActivity home = open();
        assertTrue(MainLooperWaits.until(() -> shown(home, R.id.connected_view)));

        // The client connects again and asks for the connected nodes (the watch is still there);
        // the watch's leaving is reported before that answer.
        home.onConnected(null);
        home.onPeerDisconnected(node(true));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shown(home, R.id.disconnect_view));
        assertFalse(shown(home, R.id.connected_view));
    }
}
