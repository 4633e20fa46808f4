package com.torsazo.log.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.LogServerStandIn;
import testing.TrackedEvents;

@RunWith(RobolectricTestRunner.class)
public class BufferedDispatcherTest {

    private final LogServerStandIn server = new LogServerStandIn();
    private final List<BufferedDispatcher> opened = new ArrayList<>();
    private final String tag = "t" + System.nanoTime();
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.startRealtime();
    }

    @After
    public void stop() {
        for (BufferedDispatcher dispatcher : opened) {
            dispatcher.shutdown();
        }
        server.stop();
    }

    /** The queue BasicAnalytics keeps (log_queue/torsazo_log, 30 s, 20 lines), under another file name. */
    private BufferedDispatcher open() {
        BufferedDispatcher dispatcher = BufferedDispatcher.create(app, new Utils.AnalyticsExecutorService(),
                "queue_" + tag, new TorsazoDispatchStrategy(app));
        opened.add(dispatcher);
        return dispatcher;
    }

    private String line(int n) {
        return "{\"event\":\"" + tag + "\",\"n\":" + n + "}";
    }

    private void enqueue(BufferedDispatcher dispatcher, int from, int to) {
        for (int n = from; n < to; n++) {
            dispatcher.enqueue(line(n));
        }
        TrackedEvents.idleLogThreads();
    }

    private void network(boolean up) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The lines of this test the server got, in order. */
    private List<String> received() {
        List<String> mine = new ArrayList<>();
        for (String line : server.lines(TrackedEvents.TOPIC)) {
            if (line.contains(tag)) {
                mine.add(line);
            }
        }
        return mine;
    }

    private List<String> awaitReceived(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (received().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return received();
    }

    @Test
    public void twentyWaitingLinesGoOutInOneGzipPost() throws Exception {
        BufferedDispatcher dispatcher = open();
        enqueue(dispatcher, 0, 19);
        assertEquals(0, received().size());

        enqueue(dispatcher, 19, 20);

        assertEquals(20, awaitReceived(20).size());
        assertEquals(line(0), received().get(0));
        assertTrue(server.encodings().size() > 0);
        for (String encoding : server.encodings()) {
            assertEquals("gzip", encoding);
        }
    }

    @Test
    public void withoutNetworkLinesStayQueuedUntilItIsBack() throws Exception {
        network(false);
        BufferedDispatcher dispatcher = open();
        enqueue(dispatcher, 0, 25);
        dispatcher.flush();
        TrackedEvents.idleLogThreads();
        Thread.sleep(200);
        assertEquals(0, received().size());

        network(true);
        dispatcher.flush();

        assertEquals(25, awaitReceived(25).size());
    }

    @Test
    public void aNewDispatcherOnTheSameFileSendsWhatTheOldOneQueued() throws Exception {
        network(false);
        BufferedDispatcher before = open();
        enqueue(before, 0, 3);
        before.shutdown();

        network(true);
        open().flush();

        assertEquals(Arrays.asList(line(0), line(1), line(2)), awaitReceived(3));
    }

    @Test
    public void pastFiveThousandLinesTheOldestIsDropped() throws Exception {
        network(false);
        BufferedDispatcher dispatcher = open();
        enqueue(dispatcher, 0, 5001);

        network(true);
        dispatcher.flush();

        List<String> lines = awaitReceived(5000);
        assertEquals(5000, lines.size());
        assertEquals(line(1), lines.get(0));
        assertEquals(line(5000), lines.get(4999));
    }

    @Test
    public void aLineOverFifteenKilobytesIsRefused() throws Exception {
        BufferedDispatcher dispatcher = open();
        char[] big = new char[15 * 1024 + 1 - line(0).length()];
        Arrays.fill(big, 'x');
        dispatcher.enqueue(line(0) + new String(big));
        enqueue(dispatcher, 1, 2);
        dispatcher.flush();

        assertEquals(Arrays.asList(line(1)), awaitReceived(1));
    }
}
