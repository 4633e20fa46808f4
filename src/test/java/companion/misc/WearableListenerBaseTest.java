package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.DataLayerListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.FakeWatch;
import testing.WatchLink;

/**
 * What the node service delivers to the app's listener service (the intents it starts
 * DataLayerListenerService with, from FakeWatch's messages, items and connect) reaches the
 * callbacks of a WearableListenerBase on its worker thread, one delivery at a time.
 * DataLayerListenerService itself cannot be made until the classes its connect handling needs are in, so a
 * recording subclass takes its intents here.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableListenerBaseTest {
    private static final String WATCH = "00:11:22:AA:BB:D1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-11", "Test Watch");
    private ServiceController<WearableService> service;
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private ServiceController<Recorder> listener;
    private Intent connected;

    /** Records each callback with the thread it ran on; a message on ".../fail" throws. */
    public static class Recorder extends WearableListenerBase {
        static BlockingQueue<String> heard;

        @Override
        public void onMessageReceived(MessageEvent event) {
            heard.add(Thread.currentThread().getName() + " message " + event.getSourceNodeId() + " "
                    + event.getPath() + " " + new String(event.getData(), StandardCharsets.UTF_8));
            if (event.getPath().endsWith("/fail")) {
                throw new IllegalStateException("callback fails");
            }
        }

        @Override
        public void onDataChanged(DataChangedEvent events) {
            DataEvent event = events.get(0);
            heard.add("data " + event.getType() + " " + event.getDataItem().getUri().getAuthority()
                    + event.getDataItem().getUri().getPath() + " " + new String(event.getDataItem().getData(), StandardCharsets.UTF_8));
        }

        @Override
        public void onPeerConnected(Node peer) {
            heard.add("connected " + peer.getId());
        }

        @Override
        public void onPeerDisconnected(Node peer) {
            heard.add("disconnected " + peer.getId());
        }
    }

    @Before
    public void setUp() throws Exception {
        service = WatchLink.connect(app, watch, WATCH);
        connected = next("com.torsazo.android.wearable.NODE_CHANGED");
        Recorder.heard = heard;
        listener = Robolectric.buildService(Recorder.class).create();
    }

    @After
    public void tearDown() {
        listener.destroy();
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** The node service's next start of the app's listener service with action (5 s at most). */
    private Intent next(String action) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else if (action.equals(intent.getAction())) {
                assertEquals(new ComponentName(app, DataLayerListenerService.class), intent.getComponent());
                return intent;
            }
        }
        throw new AssertionError("no " + action + " delivery");
    }

    private void deliver(Intent intent) {
        listener.get().onStartCommand(intent, 0, 1);
    }

    @Test
    public void aWatchMessageReachesOnMessageReceivedOnTheWorkerThread() throws Exception {
        watch.injectMessage("/dl11test/hello", "hi".getBytes(StandardCharsets.UTF_8));
        deliver(next("com.torsazo.android.wearable.MESSAGE_RECEIVED"));

        String got = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertTrue(got, got.endsWith(" message watch-node-11 /dl11test/hello hi"));
        assertTrue(got, got.startsWith("WearableListener:Recorder"));
    }

    @Test
    public void aWatchDataItemReachesOnDataChanged() throws Exception {
        watch.injectDataItem("/dl11test/item", "v".getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap());
        deliver(next("com.torsazo.android.wearable.DATA_CHANGED"));

        assertEquals("data 1 watch-node-11/dl11test/item v", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theWatchConnectingReachesOnPeerConnected() throws Exception {
        deliver(connected);

        assertEquals("connected watch-node-11", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aCallbackThatThrowsDoesNotStopTheNextDelivery() throws Exception {
        watch.injectMessage("/dl11test/fail", new byte[] {'1'});
        deliver(next("com.torsazo.android.wearable.MESSAGE_RECEIVED"));
        watch.injectMessage("/dl11test/next", new byte[] {'2'});
        deliver(next("com.torsazo.android.wearable.MESSAGE_RECEIVED"));

        assertTrue(heard.poll(5, TimeUnit.SECONDS).endsWith("/dl11test/fail 1"));
        String second = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertTrue(second, second.endsWith("/dl11test/next 2"));
    }
}
