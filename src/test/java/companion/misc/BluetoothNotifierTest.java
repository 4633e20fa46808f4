package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TorsazoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/** The connection notification (id 291) as the start, the pairing screens and the peer reactions show it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private ServiceController<WearableService> service;
    private FakeWatch watch;

    @Before
    public void setUp() {
        // The class takes its manager once, from the application that loads it; a process has one.
        ReflectionHelpers.setStaticField(BluetoothNotifier.class, "notificationManager", manager);
    }

    @After
    public void tearDown() {
        if (service != null) {
            TorsazoClient.destroy();
            service.destroy();
            MmsHost.nodeListeners.clear();
        }
        if (watch != null) {
            watch.close();
        }
    }

    private Notification shown() {
        assertTrue(MainLooperWaits.until(() -> shadowOf(manager).getNotification(291) != null));
        return shadowOf(manager).getNotification(291);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theConnectedWatchIsNamedInAnOngoingNotificationThatOpensTheApp() throws Exception {
        watch = new FakeWatch("watch-node-31", "Test Watch");
        service = WatchLink.connect(app, watch, "00:11:22:AA:BB:E3");

        BluetoothNotifier.showNotification(1, null);

        Notification notification = shown();
        assertEquals("Test Watch connected", text(notification));
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartEntry.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void withNoNodeAndNoPairedWatchTheDisconnectedTextCanBeCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        TorsazoClient.destroy();
        TorsazoClient.init(app);

        BluetoothNotifier.showNotification(3, null);

        Notification notification = shown();
        assertEquals("disconnected", text(notification));
        assertEquals(0, notification.flags & Notification.FLAG_NO_CLEAR);
    }

    @Test
    public void aFailedConnectionToANamedWatchSaysSo() {
        BluetoothNotifier.showNotification(0, "W");

        assertEquals("Connecting to W failed", text(shown()));
    }
}
