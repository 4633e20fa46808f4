package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.google.protobuf.nano.MessageNano;
import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.FakeWatch;

@RunWith(RobolectricTestRunner.class)
public class PhoneBluetoothChannelTest {
    private static final String WATCH_ADDRESS = "00:11:22:AA:BB:CC";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Channel.State> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final FakeWatch watch = new FakeWatch("watch-node-1", "Test Watch");
    private PhoneBluetoothChannel channel;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow device hands out one socket; the watch holds the other end of its streams.
        socket = adapter.getRemoteDevice(WATCH_ADDRESS).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        channel = new PhoneBluetoothChannel();
        channel.addStateChangeListener(new Channel.StateChangeListener() {
            @Override
            public void onStateChanged(Channel.State pre, Channel.State current, Channel ch) {
                assertEquals(channel, ch);
                states.add(current);
            }
        });
        channel.addReadListener(new Channel.ReadListener() {
            @Override
            public void onData(byte[] buffer) {
                received.add(buffer);
            }
        });
    }

    @After
    public void tearDown() {
        channel.stop();
        watch.close();
    }

    private void attachWatch() {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }

    private void connect() throws InterruptedException {
        channel.start();
        channel.connect(WATCH_ADDRESS);
        assertEquals(Channel.State.STATE_CONNECTING, states.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void connectsToTheWatchAndCarriesFramesBothWays() throws Exception {
        attachWatch();
        connect();
        assertEquals(Channel.State.STATE_CONNECTED, states.poll(2, TimeUnit.SECONDS));
        assertTrue(channel.isReady());
        assertEquals(WATCH_ADDRESS, channel.getDeviceName());

        byte[] payload = new byte[100];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7 + 1);
        }
        assertTrue(channel.send(payload, null));
        assertTrue(channel.flush());
        assertTrue(watch.awaitFrames(1, 2000));
        assertEquals(1, watch.getFrames().size());
        assertArrayEquals(payload, watch.getFrames().get(0));

        byte[] fromWatch = {9, 8, 7, 6, 5};
        watch.sendFrame(fromWatch);
        assertArrayEquals(fromWatch, received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void watchAnswersTheNodeInfoWithItsOwn() throws Exception {
        attachWatch();
        connect();
        assertEquals(Channel.State.STATE_CONNECTED, states.poll(2, TimeUnit.SECONDS));

        MessageProto.Command hello = new MessageProto.Command().setType(1);
        hello.nodeInfo = new MessageProto.NodeInfo().setNodeId("phone-node").setNodeName("Phone");
        byte[] data = MessageNano.toByteArray(hello);
        MessageProto.Envelope piece = new MessageProto.Envelope().setData(data).setQueueId(0)
                .setIndex(0).setType(0).setTotal(1);
        channel.send(MessageNano.toByteArray(piece), null);
        channel.flush();

        assertTrue(watch.awaitHandshake(2000));
        assertEquals("phone-node", watch.getAppNode().getNodeId());
        byte[] answer = received.poll(2, TimeUnit.SECONDS);
        assertNotNull(answer);
        MessageProto.MessagePiece answerPiece = MessageProto.MessagePiece.parse(answer);
        MessageProto.Command command = MessageProto.Command.parse(answerPiece.getData());
        assertEquals(1, command.getType());
        assertEquals("watch-node-1", command.nodeInfo.getNodeId());
        assertEquals("Test Watch", command.nodeInfo.getNodeName());
    }

    @Test
    public void aFailedConnectReportsConnFailed() throws Exception {
        socket.close();
        shadowOf(socket).setConnectException(new IOException("no watch in range"));
        connect();
        assertEquals(Channel.State.STATE_CONN_FAILED, states.poll(2, TimeUnit.SECONDS));
        assertFalse(channel.isReady());
    }

    @Test
    public void theEndOfTheWatchStreamReportsConnLost() throws Exception {
        attachWatch();
        connect();
        assertEquals(Channel.State.STATE_CONNECTED, states.poll(2, TimeUnit.SECONDS));

        watch.close();
        assertEquals(Channel.State.STATE_CONN_LOST, states.poll(1, TimeUnit.SECONDS));
        channel.stop();
        assertEquals(Channel.State.STATE_NONE, states.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void configurationSurvivesAndTellsWhenToRestart() {
        ChannelConfig config = new ChannelConfig(context);
        assertEquals(5002, config.getRole());

        ConnectionConfiguration watchConfig =
                new ConnectionConfiguration("Test Watch", WATCH_ADDRESS, 1, 5002, true);
        assertTrue(config.applyConfiguration(watchConfig));
        config.setCsEnabled(false);

        ChannelConfig again = new ChannelConfig(context);
        assertEquals(WATCH_ADDRESS, again.getAddress());
        assertEquals("Test Watch", again.getDeviceName());
        assertEquals(1, again.getSyncFlag());
        assertTrue(again.isBtEnabled());
        assertFalse(again.isCsEnabled());
        assertFalse(again.applyConfiguration(watchConfig));
        assertTrue(again.applyConfiguration(
                new ConnectionConfiguration("Test Watch", WATCH_ADDRESS, 1, 5002, false)));
    }
}
