package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import companion.misc.AppPrefs;
import companion.misc.ChannelConfig;
import companion.misc.CompanionTracker;
import companion.misc.MessageProto;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;
import companion.misc.TrackerConfigFactory;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The wrist screens that follow a first-time pairing, with the watch played by FakeWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class WristScreensTest {
    private static final String WATCH = "00:11:22:33:44:78";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-wrist", "Test Watch");
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        // The trackers the application starts, which the screens' base activity reports to.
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
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(MainLooperWaits.until(() -> !SettingsStore.nodeApi
                .getConnectedNodes(TorsazoClient.getInstance()).await().getConnectedNodes().isEmpty()));
        setWatchConnected(true);
    }

    @After
    public void tearDown() throws Exception {
        setWatchConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransmitionClient's connected flag, set directly as in RecorderActivityTest. */
    private static void setWatchConnected(boolean connected) throws Exception {
        Field flag = TransmitionClient.class.getDeclaredField("mIsConnected");
        flag.setAccessible(true);
        flag.setBoolean(TransmitionClient.getInstance(), connected);
    }

    private static <T extends Activity> Intent tap(Class<T> type, Intent intent, int... ids) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        for (int id : ids) {
            screen.get().findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();
        return next;
    }

    @Test
    public void handThenCrownTellTheWatchAndTheGuideOpensMain() {
        Intent crown = tap(HandChooseActivity.class, new Intent(app, HandChooseActivity.class),
                R.id.right_hand, R.id.next);
        assertEquals(CrownChooseActivity.class.getName(), crown.getComponent().getClassName());
        assertEquals("HAND_RIGHT", AppPrefs.getHand(app));

        Intent guide = tap(CrownChooseActivity.class, crown, R.id.left_crown, R.id.next);
        MessageProto.MessageData sent = watch.awaitMessage("/companion/change_hand_type", 10000);
        assertEquals("HAND_RIGHT,CROWN_LEFT", new String(sent.getPayload(), StandardCharsets.UTF_8));
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Intent main = tap(GuideActivity.class, guide, R.id.start);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("watch_paired", false));
    }
}
