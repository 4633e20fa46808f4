package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.stats.StatsService;
import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireProtocolTest {

    @After
    public void releaseReader() {
        try {
            MessageReader.release();
        } catch (NullPointerException notStarted) {
            // only the reader tests start it
        }
    }

    private static MessageProto.Command message(String path, byte[] payload) {
        MessageProto.Command command = new MessageProto.Command().setType(0);
        command.messageData = new MessageProto.MessageData().setRequestId(7)
                .setSourceNodeId("node-p").setPath(path).setPayload(payload)
                .setPackageName("com.example.app").setSignature("abc123");
        return command;
    }

    /** The watch sends a command in 16 KiB pieces; the reader joins them, names and counts it. */
    @Test
    public void readerJoinsPiecesIntoTheCommandAndCountsItInStats() throws Exception {
        byte[] payload = new byte[20000];
        Arrays.fill(payload, (byte) 5);
        byte[] bytes = ProtoBytes.toByteArray(message("/notify/post", payload));
        IMmsStats stats = IMmsStats.Stub.asInterface(Robolectric.buildService(StatsService.class)
                .create().get().onBind(new Intent(StatsService.bindAction)));
        MessageReader reader = MessageReader.getInstance();
        reader.setStatsService(stats);
        BlockingQueue<MessageProto.Command> received = new LinkedBlockingQueue<>();
        reader.addListener(received::add);

        for (int index = 0; index < 2; index++) {
            int from = index * 16384;
            MessageProto.Envelope piece = new MessageProto.Envelope()
                    .setData(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 16384)))
                    .setQueueId(2).setIndex(index).setType(0).setTotal(2);
            reader.onData(ProtoBytes.toByteArray(piece));
        }

        MessageProto.Command command = received.poll(5, TimeUnit.SECONDS);
        assertEquals("/notify/post", command.messageData.getPath());
        assertEquals(7, command.messageData.getRequestId());
        assertArrayEquals(payload, command.messageData.getPayload());
        Map<String, Long> counted = stats.getStats();
        for (int i = 0; i < 50 && counted.isEmpty(); i++) {
            Thread.sleep(20);
            counted = stats.getStats();
        }
        assertEquals(Long.valueOf(bytes.length), counted.get("/notify/post"));
    }

    @Test
    public void localStatsStubIsItsOwnInterface() {
        IMmsStats.Stub binder = (IMmsStats.Stub) Robolectric.buildService(StatsService.class)
                .create().get().onBind(new Intent(StatsService.bindAction));
        assertSame(binder, IMmsStats.Stub.asInterface(binder));
    }

    @Test
    public void commandWithEveryPayloadKindSurvivesTheWire() throws Exception {
        MessageProto.Command command = message("/companion/find_phone", new byte[] {1, 2, 3})
                .setType(7);
        command.response = new MessageProto.MessageData().setRequestId(7).setPath("/r");
        command.nodeInfo = new MessageProto.NodeInfo().setNodeId("n1").setNodeName("Watch")
                .setAddress("AA:BB");
        command.syncStart = new MessageProto.SyncStartRequest().setSeqId(1L << 40);
        command.dataItem = new MessageProto.DataItemProto().setPackageName("p").setSignature("s")
                .setPath("wear://n1/health/steps").setSeqId(42).setDeleted(true).setNodeId("n1")
                .setVersion(123456789012L).setData(new byte[] {9});
        command.dataItem.assets = new MessageProto.AssetProto[] {
                new MessageProto.AssetProto().setId("a1").setDataItemKey("k1"),
                new MessageProto.AssetProto().setId("a2").setDataItemKey("k2")};
        command.setAsset = new MessageProto.SetAssetRequest().setId("a1").setPackageName("p")
                .setSignature("s").setFilePath("/f");
        command.fetchAsset = new MessageProto.FetchAssetRequest().setId("a2")
                .setPackageName("p").setSignature("s");
        command.ackAsset = new MessageProto.AckAssetRequest().setId("a3");
        command.ping = new MessageProto.Ping();

        MessageProto.Command read = MessageProto.Command.parse(ProtoBytes.toByteArray(command));

        assertEquals(7, read.getType());
        assertEquals("node-p", read.messageData.getSourceNodeId());
        assertEquals("com.example.app", read.messageData.getPackageName());
        assertEquals("abc123", read.messageData.getSignature());
        assertArrayEquals(new byte[] {1, 2, 3}, read.messageData.getPayload());
        assertEquals("/r", read.response.getPath());
        assertEquals("Watch", read.nodeInfo.getNodeName());
        assertEquals("AA:BB", read.nodeInfo.getAddress());
        assertEquals(1L << 40, read.syncStart.getSeqId());
        MessageProto.DataItemProto item = read.dataItem;
        assertEquals("wear://n1/health/steps", item.getPath());
        assertEquals(42, item.getSeqId());
        assertTrue(item.getDeleted());
        assertEquals("n1", item.getNodeId());
        assertEquals(123456789012L, item.getVersion());
        assertArrayEquals(new byte[] {9}, item.getData());
        assertEquals(2, item.assets.length);
        assertEquals("k2", item.assets[1].getDataItemKey());
        assertEquals("/f", read.setAsset.getFilePath());
        assertTrue(read.setAsset.hasFile());
        assertEquals("s", read.fetchAsset.getSignature());
        assertEquals("a3", read.ackAsset.getId());
        assertTrue(read.ping != null);
    }

    @Test
    public void garbageBytesAreRefused() {
        byte[][] garbage = {{0x0f, 1}, {0x12, 0x05, 0x01}, {0}};
        for (byte[] bytes : garbage) {
            try {
                MessageProto.Command.parse(bytes);
                fail("parsed " + Arrays.toString(bytes));
            } catch (InvalidProtocolBufferNanoException expected) {
                // refused
            }
        }
    }

    @Test
    public void describerNamesEachPayloadKind() {
        assertEquals("/x", PacketDescriber.describe(message("/x", null)));
        MessageProto.Command c = new MessageProto.Command();
        assertEquals("unknown", PacketDescriber.describe(c));
        c.nodeInfo = new MessageProto.NodeInfo();
        assertEquals("conn", PacketDescriber.describe(c));
        c.syncStart = new MessageProto.SyncStartRequest();
        assertEquals("sync", PacketDescriber.describe(c));
        c.ackAsset = new MessageProto.AckAssetRequest().setId("k");
        assertEquals("ack-k", PacketDescriber.describe(c));
        c.fetchAsset = new MessageProto.FetchAssetRequest().setId("k");
        assertEquals("fetch-k", PacketDescriber.describe(c));
        c.setAsset = new MessageProto.SetAssetRequest().setId("k");
        assertEquals("set-k", PacketDescriber.describe(c));
        c.dataItem = new MessageProto.DataItemProto().setPath("/d");
        assertEquals("/d", PacketDescriber.describe(c));
    }

    @Test
    public void statsNameAndSizeCommands() throws Exception {
        MessageProto.Command data = new MessageProto.Command().setType(7);
        data.dataItem = new MessageProto.DataItemProto().setPath("/health/day").setSeqId(3);
        assertEquals("/health/day", StatsService.getPayloadName(data));
        assertEquals(ProtoBytes.toByteArray(data).length, StatsService.getSerializedSize(data));
        assertNull(StatsService.getPayloadName(new MessageProto.Command()));

        File file = File.createTempFile("asset", ".bin");
        Files.write(file.toPath(), new byte[1000]);
        MessageProto.Command set = new MessageProto.Command();
        set.setAsset = new MessageProto.SetAssetRequest().setId("a9")
                .setFilePath(file.getAbsolutePath());
        assertEquals("a9", StatsService.getPayloadName(set));
        assertEquals(ProtoBytes.toByteArray(set).length + 1000,
                StatsService.getSerializedSize(set));
        file.delete();
    }

    @Test
    public void hubAndPushMessagesSurviveTheWire() throws Exception {
        MessageProto.Message2 hub = new MessageProto.Message2();
        hub.from = "phone-id";
        hub.to = "torsazoMqttServer";
        hub.path = "Push";
        hub.data = new byte[] {4, 2};
        MessageProto.Message2 hubRead =
                MessageProto.Message2.parseFrom(MessageProto.Message2.toByteArray(hub));
        assertEquals("phone-id|torsazoMqttServer|Push",
                hubRead.from + "|" + hubRead.to + "|" + hubRead.path);
        assertArrayEquals(hub.data, hubRead.data);

        PushMessageProtos.PushMessage push = new PushMessageProtos.PushMessage();
        push.packageName = "com.example.app";
        push.userName = "u1";
        push.pushId = "p-77";
        push.content = "{\"t\":1}";
        push.expireTime = 1800000000000L;
        push.forward = true;
        MessageProtos.Message2 forward = new MessageProtos.Message2();
        forward.id = 31;
        forward.data = PushMessageProtos.PushMessage.toByteArray(push);
        MessageProtos.Message2 forwardRead =
                MessageProtos.Message2.parseFrom(MessageProtos.Message2.toByteArray(forward));
        assertEquals(31, forwardRead.id);
        PushMessageProtos.PushMessage pushRead =
                PushMessageProtos.PushMessage.parseFrom(forwardRead.data);
        assertEquals("com.example.app|u1|p-77|{\"t\":1}", pushRead.packageName + "|"
                + pushRead.userName + "|" + pushRead.pushId + "|" + pushRead.content);
        assertEquals(1800000000000L, pushRead.expireTime);
        assertTrue(pushRead.forward);

        RegisterProtos.RegisterRequest register = new RegisterProtos.RegisterRequest();
        register.deviceId = "dev";
        register.action = 1;
        register.packageName = "com.example.app";
        register.userName = "u1";
        RegisterProtos.RegisterRequest registerRead = RegisterProtos.RegisterRequest.parseFrom(
                RegisterProtos.RegisterRequest.toByteArray(register));
        assertEquals("dev|1|com.example.app|u1", registerRead.deviceId + "|"
                + registerRead.action + "|" + registerRead.packageName + "|"
                + registerRead.userName);
    }
}
