package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.torsazo.android.node.Channel;
import com.torsazo.mqtt.messagehub.IMessageHub;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.MqttBrokerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessageHubTest {

    private Context context;
    private MqttBrokerStandIn broker;
    private MqttClient peer;
    private IMessageHub hub;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        broker = MqttBrokerStandIn.start();
        // The hub is one per process; each test has a new application.
        Field field = MessageHubHolder.class.getDeclaredField("messageHub");
        field.setAccessible(true);
        field.set(null, null);
        hub = MessageHubHolder.getMessageHub();
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null && peer.isConnected()) {
            peer.disconnect();
        }
        broker.stop();
        // The hub is one per process and retries its connection for good: stop this test's, so it
        // cannot come back with the same client id and push a later test's hub off the broker.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MessageHubImpl".equals(looper.getThread().getName())) {
                looper.quit();
            }
        }
    }

    /** As PushServiceStub.setConfig does it; returns the client id once the hub is connected. */
    private String initConnected() throws Exception {
        hub.init(context, IMessageHub.DeviceType.PHONE);
        String id = DeviceIdProvider.getDeviceId(context);
        assertTrue(broker.awaitClient(id, 5000));
        for (int i = 0; i < 250 && !hub.isReconnecting(); i++) {
            Thread.sleep(20);
        }
        assertTrue(hub.isReconnecting());
        return id;
    }

    /** A test MQTT client that plays the watch or the server. */
    private BlockingQueue<MessageProto.Message2> peer(String subscribeTo) throws Exception {
        BlockingQueue<MessageProto.Message2> received = new ArrayBlockingQueue<>(8);
        peer = new MqttClient("tcp://broker.example:14000", "test-peer", new MemoryPersistence());
        peer.connect();
        peer.subscribe(subscribeTo, 1, (topic, message) -> received.add(MessageProto.Message2.parseFrom(message.getPayload())));
        return received;
    }

    private void peerPublish(String topic, String path, String data) throws Exception {
        MessageProto.Message2 message = new MessageProto.Message2();
        message.from = "watch-1";
        message.to = topic;
        message.path = path;
        message.data = data.getBytes(StandardCharsets.UTF_8);
        peer.publish(topic, MessageProto.Message2.toByteArray(message), 1, false);
    }

    private static class Listener implements IMessageHub.MessageListener, IMessageHub.ConnectionListener {
        final BlockingQueue<String[]> messages = new ArrayBlockingQueue<>(8);
        final BlockingQueue<Looper> lost = new ArrayBlockingQueue<>(8);
        final String path;

        Listener(String path) {
            this.path = path;
        }

        @Override
        public String getTopic() {
            return path;
        }

        @Override
        public void onMessageReceived2(String from, String to, byte[] data) {
            messages.add(new String[]{from, to, new String(data, StandardCharsets.UTF_8)});
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onConnectionLost() {
            lost.add(Looper.myLooper());
        }

        @Override
        public void onDisconnected() {
        }
    }

    @Test
    public void messagesOnTheClientTopicReachTheListenerOfTheirPath() throws Exception {
        String id = initConnected();
        Listener listener = new Listener("X");
        hub.addMessageListener(listener);
        assertTrue(hub.subscribe(id, IMessageHub.QualityOfService.AT_LEAST_ONCE));
        peer("unused");

        peerPublish(id, "Y", "dropped");
        peerPublish(id, "X", "hello");

        String[] message = listener.messages.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new String[]{"watch-1", id, "hello"}, message);
        assertTrue(listener.messages.isEmpty());
    }

    @Test
    public void unsubscribeDropsTheClientTopicAtTheBroker() throws Exception {
        String id = initConnected();
        assertTrue(hub.subscribe(id, IMessageHub.QualityOfService.AT_LEAST_ONCE));
        assertEquals(1, broker.awaitSubscription(id, id, 0));

        assertTrue(hub.unsubscribe(id));
        assertEquals(-1, broker.awaitSubscription(id, id, 0));
    }

    @Test
    public void publishingToTheEmptyTopicGoesToTheServerReceiver() throws Exception {
        String id = initConnected();
        BlockingQueue<MessageProto.Message2> server = peer("torsazoMqttReceiver");
        MessageProto.Message2 message = new MessageProto.Message2();
        message.path = "Push";
        message.data = new byte[]{1, 2, 3};

        assertTrue(hub.subscribeWithListener("", IMessageHub.QualityOfService.AT_LEAST_ONCE, message));

        MessageProto.Message2 got = server.poll(5, TimeUnit.SECONDS);
        assertEquals(id, got.from);
        assertEquals("torsazoMqttServer", got.to);
        assertEquals("Push", got.path);
        assertArrayEquals(new byte[]{1, 2, 3}, got.data);
    }

    @Test
    public void aLostConnectionIsReportedAndRetriedAfter30s() throws Exception {
        initConnected();
        Listener listener = new Listener("X");
        hub.addConnectionListener(listener);

        broker.stop();

        Looper hubLooper = listener.lost.poll(5, TimeUnit.SECONDS);
        Duration next = shadowOf(hubLooper).getNextScheduledTaskTime();
        assertEquals(30000, next.toMillis() - SystemClock.uptimeMillis());
        assertFalse(hub.isReconnecting());
    }

    @Test
    public void offlineInitWaitsForTheNetworkToComeBack() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        hub.init(context, IMessageHub.DeviceType.PHONE);
        while (hub.getClientId() == null) {
            Thread.sleep(20);
        }
        String id = hub.getClientId();
        assertFalse(hub.isReconnecting()); // the init has ended
        assertFalse(broker.awaitClient(id, 300));

        shadowOf(cm).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broker.awaitClient(id, 5000));
    }

    @Test
    public void keepAliveSchedulerChecksForActivityWhenDue() throws Exception {
        KeepAliveScheduler scheduler = new KeepAliveScheduler(context, Looper.getMainLooper(), false);
        AtomicInteger checks = new AtomicInteger();
        MqttAsyncClient client = new MqttAsyncClient("tcp://broker.example:14000", "ka", new MemoryPersistence());
        // Paho's client hands its comms to the ping sender, which schedules the keep-alive checks.
        MemoryPersistence persistence = new MemoryPersistence();
        persistence.open("ka", null);
        new ClientComms(client, persistence, scheduler, null, null) {
            @Override
            public MqttToken checkForActivity() {
                checks.incrementAndGet();
                return null;
            }
        };

        scheduler.schedule(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(0, checks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, checks.get());
    }

    @Test
    public void cloudSyncChannelCarriesFramesThroughTheBroker() throws Exception {
        BlockingQueue<MessageProto.Message2> watch = peer("watch-1");
        MessageHubChannel channel = new MessageHubChannel(context, IMessageHub.DeviceType.PHONE, "watch-1");
        BlockingQueue<Channel.State> states = new ArrayBlockingQueue<>(8);
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(8);
        channel.addStateChangeListener((pre, current, ch) -> states.add(current));
        channel.addReadListener(frames::add);

        // As ChannelHandler.startCs does it, with the watch's node id known.
        channel.updatePeerInfo("watch-1", "Watch", "00:11:22:33:44:55");
        channel.start();
        channel.connect("00:11:22:33:44:55");
        Channel.State state;
        do {
            state = states.poll(5, TimeUnit.SECONDS);
        } while (state == Channel.State.STATE_CONNECTING);
        assertEquals(Channel.State.STATE_CONNECTED, state);
        String id = hub.getClientId();

        assertTrue(channel.send(new byte[]{7, 8, 9}, null));
        MessageProto.Message2 sent = watch.poll(5, TimeUnit.SECONDS);
        assertEquals(MessageHubChannel.CS_PATH, sent.path);
        assertEquals(id, sent.from);
        assertEquals("watch-1", sent.to);
        assertArrayEquals(new byte[]{7, 8, 9}, sent.data);

        peerPublish(id, MessageHubChannel.CS_PATH, "frame");
        assertArrayEquals("frame".getBytes(StandardCharsets.UTF_8), frames.poll(5, TimeUnit.SECONDS));

        broker.stop();
        assertEquals(Channel.State.STATE_CONN_LOST, states.poll(5, TimeUnit.SECONDS));
        assertFalse(channel.isReady());
    }
}
