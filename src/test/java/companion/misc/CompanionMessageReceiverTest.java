package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.findphone.RingingActivity;
import com.torsazo.watch.MessageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * The watch's "/companion/..." commands as MessageDispatcher hands them to CompanionMessageReceiver,
 * registered under "/companion" by CompanionApplication.onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void fromWatch(String path, String payload) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-11", path,
                payload.getBytes(StandardCharsets.UTF_8)), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findPhoneStartsTheRingingScreen() {
        fromWatch("/companion/find_phone", "{\"mFindPhoneOn\":true}");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(RingingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("findPhoneFlag", false));
    }

    @Test
    public void theRingingScreenStopsOnItsButtonAndOnALaterStop() {
        Intent ring = new Intent(app, RingingActivity.class).putExtra("findPhoneFlag", true);
        ActivityController<RingingActivity> controller = Robolectric.buildActivity(RingingActivity.class, ring).setup();
        assertFalse(controller.get().isFinishing());
        controller.get().findViewById(R.id.ringing_stop).performClick();
        assertTrue(controller.get().isFinishing());

        controller = Robolectric.buildActivity(RingingActivity.class, ring).setup();
        controller.newIntent(new Intent(app, RingingActivity.class).putExtra("findPhoneFlag", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void postIntentSendsThatBroadcast() {
        fromWatch("/companion/post_intent", "com.example.WATCH_ASKS");

        assertEquals("com.example.WATCH_ASKS", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void syncWearDeviceIdStoresTheId() {
        fromWatch("/companion/sync_wear_device_id", "wear-id-42");

        assertEquals("wear-id-42", AppPrefs.getWearDeviceId(app));
    }
}
