package standin;

import com.google.protobuf.nano.MessageNano;

import companion.misc.MessageProto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the paired watch (a device reached over Bluetooth RFCOMM). A small working peer,
 * not the app's own code: it speaks the app's frame format (sync tag fb ef f3 ed, 4-byte
 * little-endian length, payload) and its commands (MessageProto), with framing and piece code of
 * its own, so the app's framing is checked against an independent peer.
 *
 * It works over a stream pair (under Robolectric, the streams of the socket the app opens). It
 * answers the app's NodeInfo with its own, answers a sync start with its data items newer than the
 * given seqId and sends its own sync start, stores the data items it receives and asks for their
 * assets it lacks, acks a received asset, and records messages. Tests read what it received and make it send messages, data items,
 * assets and raw frames.
 */
public class FakeWatch {
    private static final byte[] SYNC_TAG = {(byte) 0xfb, (byte) 0xef, (byte) 0xf3, (byte) 0xed};
    private static final int PIECE_SIZE = 16 * 1024;
    private static final long[] QUEUE_LIMITS = {128, 16 * 1024, 256 * 1024, 1024 * 1024};
    public static final String DEFAULT_PACKAGE = "com.torsazo.android";
    /** The signature digest the watch's system apps send (the app rejects an empty one). */
    public static final String DEFAULT_SIGNATURE = "5fa7e3c1d0b29e4f8a6c3d2b1e0f9a8b7c6d5e4f";

    private final String nodeId;
    private final String name;
    private InputStream input;
    private OutputStream output;
    private Thread reader;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean closed;

    private final List<byte[]> frames = new ArrayList<>();
    private final List<MessageProto.MessageData> messages = new ArrayList<>();
    private final Map<String, MessageProto.DataItemProto> receivedItems = new LinkedHashMap<>();
    private final Map<String, MessageProto.DataItemProto> ownItems = new LinkedHashMap<>();
    private final Map<String, byte[]> receivedAssets = new HashMap<>();
    private final List<String> fetchRequests = new ArrayList<>();
    private final List<String> acks = new ArrayList<>();
    private MessageProto.NodeInfo appNode;
    private long appSeqId;
    private long nextSeqId = 1;
    private int nextRequestId = 1;

    // Reassembly by queue id: the command bytes so far, and a file announced by a SetAssetRequest.
    private final Map<Integer, ByteArrayOutputStream> commandBytes = new HashMap<>();
    private final Map<Integer, Integer> nextIndex = new HashMap<>();
    private final Map<Integer, PendingFile> pendingFiles = new HashMap<>();

    private static class PendingFile {
        final String assetId;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int next;

        PendingFile(String assetId) {
            this.assetId = assetId;
        }
    }

    private interface Condition {
        boolean holds();
    }

    public FakeWatch(String nodeId, String name) {
        this.nodeId = nodeId;
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** Starts reading what the app writes ({@code fromApp}); the app reads {@code toApp}. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        input = fromApp;
        output = toApp;
        reader = new Thread("FakeWatch-reader") {
            @Override
            public void run() {
                readLoop();
            }
        };
        reader.start();
    }

    // ---- test API: waits and what was received ----

    /** True once the app has sent a first frame. */
    public boolean awaitConnected(long timeoutMs) {
        return await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return !frames.isEmpty();
            }
        });
    }

    /** True once the app's NodeInfo came and was answered. */
    public boolean awaitHandshake(long timeoutMs) {
        return await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return appNode != null;
            }
        });
    }

    public boolean awaitFrames(final int count, long timeoutMs) {
        return await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return frames.size() >= count;
            }
        });
    }

    public MessageProto.MessageData awaitMessage(final String path, long timeoutMs) {
        await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return findMessage(path) != null;
            }
        });
        synchronized (this) {
            return findMessage(path);
        }
    }

    public MessageProto.DataItemProto awaitDataItem(final String path, long timeoutMs) {
        await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return findItem(path) != null;
            }
        });
        synchronized (this) {
            return findItem(path);
        }
    }

    public byte[] awaitAsset(final String assetId, long timeoutMs) {
        await(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                return receivedAssets.containsKey(assetId);
            }
        });
        synchronized (this) {
            return receivedAssets.get(assetId);
        }
    }

    public synchronized List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }

    public synchronized List<MessageProto.MessageData> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<MessageProto.DataItemProto> getDataItems() {
        return new ArrayList<>(receivedItems.values());
    }

    public synchronized MessageProto.NodeInfo getAppNode() {
        return appNode;
    }

    public synchronized List<String> getFetchRequests() {
        return new ArrayList<>(fetchRequests);
    }

    public synchronized List<String> getAcks() {
        return new ArrayList<>(acks);
    }

    // ---- test API: what the watch sends ----

    public void injectMessage(String path, byte[] data) {
        injectMessage(path, data, DEFAULT_PACKAGE, DEFAULT_SIGNATURE);
    }

    public void injectMessage(String path, byte[] data, String packageName, String signature) {
        MessageProto.MessageData message = new MessageProto.MessageData()
                .setRequestId(nextRequestId())
                .setSourceNodeId(nodeId)
                .setPath(path)
                .setPayload(data)
                .setPackageName(packageName)
                .setSignature(signature);
        MessageProto.Command command = new MessageProto.Command().setType(0);
        command.messageData = message;
        await(send(command, null));
    }

    /** Sends a data item of the watch's (assets: data item key to asset id) and keeps it. */
    public void injectDataItem(String path, byte[] data, Map<String, String> assets) {
        MessageProto.DataItemProto item = new MessageProto.DataItemProto()
                .setPackageName(DEFAULT_PACKAGE)
                .setSignature(DEFAULT_SIGNATURE)
                .setPath(path)
                .setNodeId(nodeId)
                .setData(data);
        List<MessageProto.AssetProto> list = new ArrayList<>();
        if (assets != null) {
            for (Map.Entry<String, String> e : assets.entrySet()) {
                list.add(new MessageProto.AssetProto().setDataItemKey(e.getKey()).setId(e.getValue()));
            }
        }
        item.assets = list.toArray(new MessageProto.AssetProto[0]);
        synchronized (this) {
            item.setSeqId(nextSeqId++);
            ownItems.put(path, item);
        }
        await(send(itemCommand(item), null));
    }

    /** Sends an asset's file: a SetAssetRequest, then the bytes as file pieces. */
    public void sendAsset(String assetId, byte[] bytes) {
        MessageProto.Command command = new MessageProto.Command();
        command.setAsset = new MessageProto.SetAssetRequest()
                .setId(assetId)
                .setPackageName(DEFAULT_PACKAGE)
                .setSignature(DEFAULT_SIGNATURE)
                .setFilePath("/watch/assets/" + assetId);
        await(send(command, bytes));
    }

    /**
     * The highest seqId of the app's items this watch already holds, as a watch that synced before
     * keeps it: its sync start asks only for newer ones.
     */
    public synchronized void setAppSeqId(long seqId) {
        appSeqId = seqId;
    }

    /** Sends one raw frame. */
    public void sendFrame(byte[] payload) {
        final byte[] frame = payload;
        await(writer.submit(new Runnable() {
            @Override
            public void run() {
                writeFrame(frame);
                flushOutput();
            }
        }));
    }

    /** Ends the stream the app reads, and stops reading. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        writer.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        });
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (reader != null) {
            reader.interrupt();
        }
    }

    // ---- reading ----

    private void readLoop() {
        DataInputStream in = new DataInputStream(input);
        try {
            while (!closed) {
                int matched = 0;
                while (matched < SYNC_TAG.length) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    matched = (byte) b == SYNC_TAG[matched] ? matched + 1
                            : ((byte) b == SYNC_TAG[0] ? 1 : 0);
                }
                byte[] len = new byte[4];
                in.readFully(len);
                int length = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16
                        | (len[3] & 0xff) << 24;
                byte[] payload = new byte[length];
                in.readFully(payload);
                onFrame(payload);
            }
        } catch (IOException | RejectedExecutionException e) {
            // The stream ended or was interrupted by close() (a frame read after close is not answered).
        }
    }

    private void onFrame(byte[] payload) {
        synchronized (this) {
            frames.add(payload);
            notifyAll();
        }
        MessageProto.MessagePiece piece;
        try {
            piece = MessageProto.MessagePiece.parse(payload);
        } catch (IOException e) {
            return;
        }
        if (piece.getTotal() <= 0) {
            return;
        }
        try {
            if (piece.getType() == 0) {
                onCommandPiece(piece);
            } else if (piece.getType() == 1) {
                onFilePiece(piece);
            }
        } catch (IOException e) {
            // An unreadable command is dropped, as a peer would.
        }
    }

    private void onCommandPiece(MessageProto.MessagePiece piece) throws IOException {
        int queue = piece.getQueueId();
        pendingFiles.remove(queue);
        if (piece.getIndex() == 0) {
            commandBytes.put(queue, new ByteArrayOutputStream());
            nextIndex.put(queue, 0);
        }
        ByteArrayOutputStream bytes = commandBytes.get(queue);
        if (bytes == null || nextIndex.get(queue) != piece.getIndex()) {
            commandBytes.remove(queue);
            return;
        }
        bytes.write(piece.getData());
        nextIndex.put(queue, piece.getIndex() + 1);
        if (piece.getIndex() + 1 < piece.getTotal()) {
            return;
        }
        commandBytes.remove(queue);
        MessageProto.Command command = MessageProto.Command.parse(bytes.toByteArray());
        if (command.setAsset != null) {
            pendingFiles.put(queue, new PendingFile(command.setAsset.getId()));
        } else {
            onCommand(command);
        }
    }

    private void onFilePiece(MessageProto.MessagePiece piece) throws IOException {
        PendingFile file = pendingFiles.get(piece.getQueueId());
        if (file == null || file.next != piece.getIndex()) {
            pendingFiles.remove(piece.getQueueId());
            return;
        }
        file.bytes.write(piece.getData());
        file.next++;
        if (file.next < piece.getTotal()) {
            return;
        }
        pendingFiles.remove(piece.getQueueId());
        synchronized (this) {
            receivedAssets.put(file.assetId, file.bytes.toByteArray());
            notifyAll();
        }
        MessageProto.Command ack = new MessageProto.Command();
        ack.ackAsset = new MessageProto.AckAssetRequest().setId(file.assetId);
        send(ack, null);
    }

    private void onCommand(MessageProto.Command command) {
        if (command.nodeInfo != null) {
            MessageProto.Command answer = new MessageProto.Command().setType(1);
            answer.nodeInfo = new MessageProto.NodeInfo().setNodeId(nodeId).setNodeName(name)
                    .setAddress(nodeId);
            send(answer, null);
            synchronized (this) {
                appNode = command.nodeInfo;
                notifyAll();
            }
        }
        if (command.syncStart != null) {
            long since = command.syncStart.getSeqId();
            List<MessageProto.DataItemProto> newer = new ArrayList<>();
            long ownStart;
            synchronized (this) {
                for (MessageProto.DataItemProto item : ownItems.values()) {
                    if (item.getSeqId() > since) {
                        newer.add(item);
                    }
                }
                ownStart = appSeqId;
            }
            for (MessageProto.DataItemProto item : newer) {
                send(itemCommand(item), null);
            }
            MessageProto.Command start = new MessageProto.Command().setType(6);
            start.syncStart = new MessageProto.SyncStartRequest().setSeqId(ownStart);
            send(start, null);
        }
        if (command.dataItem != null) {
            fetchMissingAssets(command.dataItem);
        }
        synchronized (this) {
            if (command.dataItem != null) {
                receivedItems.put(command.dataItem.getPackageName() + "|" + command.dataItem.getPath(),
                        command.dataItem);
                appSeqId = Math.max(appSeqId, command.dataItem.getSeqId());
            }
            if (command.messageData != null) {
                messages.add(command.messageData);
            }
            if (command.fetchAsset != null) {
                fetchRequests.add(command.fetchAsset.getId());
            }
            if (command.ackAsset != null) {
                acks.add(command.ackAsset.getId());
            }
            notifyAll();
        }
    }

    /** A watch asks for the assets of a received item that it does not hold. */
    private void fetchMissingAssets(MessageProto.DataItemProto item) {
        for (MessageProto.AssetProto asset : item.assets) {
            synchronized (this) {
                if (receivedAssets.containsKey(asset.getId())) {
                    continue;
                }
            }
            MessageProto.Command fetch = new MessageProto.Command();
            fetch.fetchAsset = new MessageProto.FetchAssetRequest().setId(asset.getId())
                    .setPackageName(item.getPackageName()).setSignature(item.getSignature());
            send(fetch, null);
        }
    }

    // ---- writing ----

    private static MessageProto.Command itemCommand(MessageProto.DataItemProto item) {
        MessageProto.Command command = new MessageProto.Command().setType(7);
        command.dataItem = item;
        return command;
    }

    private synchronized int nextRequestId() {
        return nextRequestId++;
    }

    /** Queues a command (and the file that follows it, if any) as pieces on one queue. */
    private Future<?> send(MessageProto.Command command, final byte[] file) {
        final byte[] bytes = MessageNano.toByteArray(command);
        long size = bytes.length + (file == null ? 0 : file.length);
        int queue = 0;
        while (queue < QUEUE_LIMITS.length && size > QUEUE_LIMITS[queue]) {
            queue++;
        }
        final int queueId = queue;
        return writer.submit(new Runnable() {
            @Override
            public void run() {
                writePieces(bytes, 0, queueId);
                if (file != null) {
                    writePieces(file, 1, queueId);
                }
                flushOutput();
            }
        });
    }

    private void writePieces(byte[] bytes, int type, int queueId) {
        int total = Math.max(1, (bytes.length + PIECE_SIZE - 1) / PIECE_SIZE);
        for (int i = 0; i < total; i++) {
            int from = i * PIECE_SIZE;
            int to = Math.min(bytes.length, from + PIECE_SIZE);
            byte[] chunk = new byte[to - from];
            System.arraycopy(bytes, from, chunk, 0, chunk.length);
            MessageProto.Envelope piece = new MessageProto.Envelope().setData(chunk)
                    .setQueueId(queueId).setIndex(i).setType(type).setTotal(total);
            writeFrame(MessageNano.toByteArray(piece));
        }
    }

    private void writeFrame(byte[] payload) {
        int n = payload.length;
        try {
            output.write(SYNC_TAG);
            output.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
            output.write(payload);
        } catch (IOException e) {
            throw new IllegalStateException("the app's end is closed", e);
        }
    }

    private void flushOutput() {
        try {
            output.flush();
        } catch (IOException e) {
            throw new IllegalStateException("the app's end is closed", e);
        }
    }

    // ---- waiting ----

    private MessageProto.MessageData findMessage(String path) {
        for (MessageProto.MessageData message : messages) {
            if (message.getPath().equals(path)) {
                return message;
            }
        }
        return null;
    }

    private MessageProto.DataItemProto findItem(String path) {
        for (MessageProto.DataItemProto item : receivedItems.values()) {
            if (item.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    private boolean await(long timeoutMs, Condition condition) {
        if (timeoutMs >= 1000) {
            // A wait of a second or more is one the test expects to succeed: room for a loaded machine.
            timeoutMs *= 4;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (!condition.holds()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void await(Future<?> sent) {
        try {
            sent.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the watch could not send", e);
        }
    }
}
