package com.torsazo.wear.msgproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.torsazo.wear.msgproxy.server.TwPhoneMessageProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The message proxy as CompanionApplication.initMessageProxy sets it up (standalone client), fed as
 * DataLayerListenerService.onMessageReceived feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageProxyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> connectAndListen(String path, int flag) {
        TwPhoneMessageProxyService.onAppStart(app);
        MessageProxyClient client = MessageProxyClient.getInstance();
        client.setStandalone(true);
        client.connectProxyService();
        client.registerMessagePath(path, flag);
        final List<String> heard = new ArrayList<>();
        client.addListener(new MessageProxyClient.MessageListener() {
            @Override
            public void onMessageReceived(String nodeId, String path, byte[] data) {
                heard.add(nodeId + " " + path + " " + new String(data, StandardCharsets.UTF_8));
            }
        });
        return heard;
    }

    private void fromWatch(String path) {
        MessageProxyDispatcher.getInstance(app).onMessageReceived("watch-1", path, "d".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aWatchMessageReachesTheListenerOfItsPathWithoutABind() {
        // The services the app's start bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        List<String> heard = connectAndListen("/companion", 1);

        fromWatch("/companion/find_watch_end");

        assertEquals(Arrays.asList("watch-1 /companion/find_watch_end d"), heard);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void eachMessageComesOnceAndOnlyOnRegisteredPaths() {
        List<String> heard = connectAndListen("/companion", 1);
        // A second, narrower path of the same client and a second connect add no copy.
        MessageProxyClient.getInstance().registerMessagePath("/companion/sync", 0);
        MessageProxyClient.getInstance().connectProxyService();
        // An exact path takes no path under it.
        MessageProxyClient.getInstance().registerMessagePath("/debug", 0);

        fromWatch("/companion/sync");
        // The app's start registered /debug, /companion, /health and /sports.
        fromWatch("/weather/steps");
        fromWatch("/companionship");
        fromWatch("/debug/level");
        fromWatch("/debug");

        assertEquals(Arrays.asList("watch-1 /companion/sync d", "watch-1 /debug d"), heard);
    }
}
