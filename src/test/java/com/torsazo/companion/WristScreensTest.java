package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

import companion.misc.MessageProto;
import standin.FakeWatch;
import testing.WatchLink;

/** The wrist screens after a first-time pairing: hand, crown (told to the watch), then the guide. */
@RunWith(RobolectricTestRunner.class)
public class WristScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-52", "Test Watch");
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, "00:11:22:AA:BB:52");
        // The pairing flow marks the watch connected once it finds it nearby (ConnectDeviceFragment).
        TransmitionClient.getInstance().setIsConnected(true);
    }

    @After
    public void tearDown() {
        TransmitionClient.getInstance().setIsConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    @Test
    public void handThenCrownTellTheWatchAndTheGuidesStartOpensHome() {
        HandChooseActivity hand = Robolectric.buildActivity(HandChooseActivity.class).setup().get();
        hand.findViewById(R.id.right_hand).performClick();
        hand.findViewById(R.id.next).performClick();
        Intent next = shadowOf(hand).getNextStartedActivity();
        assertEquals(CrownChooseActivity.class.getName(), next.getComponent().getClassName());

        CrownChooseActivity crown = Robolectric.buildActivity(CrownChooseActivity.class, next).setup().get();
        crown.findViewById(R.id.left_crown).performClick();
        crown.findViewById(R.id.next).performClick();
        MessageProto.MessageData told = watch.awaitMessage("/companion/change_hand_type", 5000);
        assertNotNull(told);
        assertEquals("HAND_RIGHT,CROWN_LEFT", new String(told.getPayload(), StandardCharsets.UTF_8));
        next = shadowOf(crown).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        guide.findViewById(R.id.start).performClick();
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("watch_paired", false));
        assertTrue(guide.isFinishing());
    }
}
