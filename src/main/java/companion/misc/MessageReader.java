/*
 * Rebuilds commands from the byte pieces arriving on a channel and passes each complete one to the
 * registered PacketListeners. onData queues each buffer to a dedicated handler thread, so parsing,
 * per-queue state and listener calls all run on that one thread in arrival order. Pieces of type 0
 * are collected per queue id until the announced total is reached, then joined and parsed. A
 * command carrying setAsset is held back while the following pieces of other types are written to
 * a temporary file, and is published once that file is complete. A piece that breaks the index
 * order or exceeds the total drops the partial state for its queue.
 */
package companion.misc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import com.torsazo.android.node.Channel;
import com.torsazo.android.stats.StatsService;
import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageReader implements Handler.Callback, Channel.ReadListener {
    private static final String TAG = "MultiQueueReader";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built reader.
     */
    private static volatile MessageReader instance = null;
    /**
     * Per queue id, the message pieces received so far in index order; only touched on the handler
     * thread.
     */
    private SparseArray<List<MessageProto.MessagePiece>> queuePieces = new SparseArray<>();
    private List<PacketListener> listeners = new ArrayList<>();
    private Handler handler;
    /**
     * Per queue id, the command whose attachment is still being written to its file.
     */
    private SparseArray<PendingAttachment> attachments = new SparseArray<>();
    /**
     * Counts buffers queued but not yet processed; it feeds only the debug log.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private IMmsStats statsService;

    private MessageReader() {
        HandlerThread thread = new HandlerThread("DataReader");
        thread.start();
        this.handler = new Handler(thread.getLooper(), this);
    }

    public static MessageReader getInstance() {
        if (instance == null) {
            synchronized (MessageReader.class) {
                if (instance == null) {
                    instance = new MessageReader();
                }
            }
        }
        return instance;
    }

    /**
     * Quitting the looper drops buffers still queued; a later getInstance builds a new reader with
     * a new thread.
     */
    public static void release() {
        instance.listeners.clear();
        instance.handler.getLooper().quit();
        instance = null;
    }

    public void addListener(PacketListener listener) {
        this.listeners.add(listener);
    }

    public void setStatsService(IMmsStats statsService) {
        this.statsService = statsService;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // getAndDecrement returns the count before this buffer is taken off.
            int remains = pendingCount.getAndDecrement();

            if (DebugConfig.ENABLED) {
                Logger.debug(TAG, "processing incoming data, current count: " + remains);
            }
            byte[] data = (byte[]) msg.obj;
            handleRawPiece(data);
            return true;
        }
        return false;
    }

    @Override
    public void onData(byte[] buffer) {
        // what 1 is the only message kind handleMessage processes; the buffer travels in obj.
        handler.obtainMessage(1, buffer).sendToTarget();
        pendingCount.getAndIncrement();
    }

    private void handleRawPiece(byte[] packet) {
        MessageProto.MessagePiece piece;
        try {
            piece = MessageProto.MessagePiece.parse(packet);
        } catch (Exception e) {
            Logger2.info(TAG, "parse message piece failed.", e);
            return;
        }
        // Any exception while handling, including file write failures, is logged and the piece
        // dropped, so one bad piece does not stop the reader thread.
        try {
            Logger2.info(TAG, "Logging incoming message piece: " + piece.getType()
                    + " " + piece.getIndex() + "/" + piece.getTotal() + ", queue " + piece.getQueueId());
            // Type 0 is a message piece; every other type is handled as attachment data.
            if (piece.getType() == 0) {
                handleMessagePiece(piece);
            } else {
                handleAttachmentPiece(piece);
            }
        } catch (Exception e) {
            Logger2.info(TAG, "read the message piece exception.", e);
        }
    }

    /**
     * Attachment pieces must belong to a queue with a held setAsset command and arrive with
     * indexes equal to receivedCount. Example with total 3: pieces 0, 1 and 2 are appended, after
     * piece 2 receivedCount is 3, so the file is closed and the held command published. A gap
     * discards the attachment and deletes its file.
     */
    private void handleAttachmentPiece(MessageProto.MessagePiece piece) throws IOException {
        if (attachments.get(piece.getQueueId()) == null) {
            Logger2.error(TAG, "Skip an unkonwn attachment piece without request header.");
            discardAttachment(piece.getQueueId());
            return;
        }

        PendingAttachment pending = attachments.get(piece.getQueueId());
        if (pending.receivedCount != piece.getIndex()) {
            // error in the input data stream
            Logger2.error(TAG, "Attach message piece received out of order; expected: " +
                    pending.receivedCount + " but got: " + piece.getIndex());
            discardAttachment(piece.getQueueId());
            return;
        }

        pending.stream.write(piece.getData());
        ++pending.receivedCount;

        // Trips when a piece's index is at or past its own total, e.g. index 3 with total 3; its
        // data was already written, but the whole file is deleted.
        if (pending.receivedCount > piece.getTotal()) {
            Logger2.error(TAG, "Attach message piece received out of range; expected total " +
                    piece.getTotal() + " but got: " + pending.receivedCount);
            discardAttachment(piece.getQueueId());
            return;
        }

        if (pending.receivedCount == piece.getTotal()) {
            pending.stream.close();
            attachments.remove(piece.getQueueId());
            publish(pending.packet);
        }
    }

    /**
     * Closes and deletes any partial attachment file for the queue, then forgets it.
     */
    private void discardAttachment(int queueId) {
        PendingAttachment attachment = attachments.get(queueId);
        if (attachment != null) {
            try {
                attachment.stream.close();
            } catch (Exception ignored) {
            }

            File f = new File(attachment.packet.setAsset.getFilePath());
            if (f.exists()) {
                f.delete();
            }
        }
        attachments.remove(queueId);
    }

    /**
     * A new message piece on a queue abandons any attachment still being received there, even if
     * this piece is then rejected.
     */
    private void handleMessagePiece(MessageProto.MessagePiece piece) throws IOException {
        // clear the pending received attachments
        discardAttachment(piece.getQueueId());

        if (piece.getQueueId() < 0) {
            Logger2.error(TAG, "Message piece has an invalid queue id.");
            return;
        }

        List<MessageProto.MessagePiece> pieces = queuePieces.get(piece.getQueueId());
        int nextExpectedIndex = 0;

        if (pieces == null) {
            pieces = new ArrayList<>();
            queuePieces.put(piece.getQueueId(), pieces);
        }

        // The next expected index is one past the last stored piece, so each message must start at
        // 0; a piece that does not continue the sequence drops everything collected for the queue,
        // itself included.
        if (!pieces.isEmpty()) {
            nextExpectedIndex = pieces.get(pieces.size() - 1).getIndex() + 1;
        }

        if (nextExpectedIndex != piece.getIndex()) {
            queuePieces.remove(piece.getQueueId());
            Logger2.error(TAG, "Message piece received out of order; expected: " +
                    nextExpectedIndex + " but got: " + piece.getIndex());
            return;
        }

        pieces.add(piece);

        // Example: with total 2, after pieces 0 and 1 the size equals 2 and the command is
        // rebuilt; with total 0 the first piece already exceeds it and is dropped.
        if (pieces.size() > piece.getTotal()) {
            queuePieces.remove(piece.getQueueId());
            Logger2.error(TAG, "Message piece received out of range; expected total " +
                    piece.getTotal() + " but got: " + pieces.size());
        } else if (pieces.size() == piece.getTotal()) {
            queuePieces.remove(piece.getQueueId());
            MessageProto.Command request = reassemble(pieces);

            if (request.setAsset == null) {
                // small packet
                publish(request);
            } else {
                // large packet has attachment
                File tempFile = newTempFile();
                // The file is opened for appending and its path is written into the command, so
                // listeners read the attachment from this file once the command is published.
                FileOutputStream stream = new FileOutputStream(tempFile, true);
                request.setAsset.setFilePath(tempFile.getAbsolutePath());

                PendingAttachment pending = new PendingAttachment(request, 0, stream);
                attachments.append(piece.getQueueId(), pending);
            }
        }
    }

    /**
     * Attachment state for one queue: the held command, how many attachment pieces have been
     * written, and the open file stream.
     */
    static class PendingAttachment {
        public MessageProto.Command packet;
        public int receivedCount;
        public OutputStream stream;

        public PendingAttachment(MessageProto.Command packet, int receivedCount, OutputStream stream) {
            this.packet = packet;
            this.receivedCount = receivedCount;
            this.stream = stream;
        }
    }

    /**
     * Sums the piece lengths, then copies the data in list order; a single piece's array is used
     * as is. Returns null if the joined bytes do not parse.
     */
    private MessageProto.Command reassemble(List<MessageProto.MessagePiece> pieces) {
        Logger2.info(TAG, "Reconstructing message with the pieces.");
        int size = 0;
        for (MessageProto.MessagePiece piece : pieces) {
            size += piece.getData().length;
        }
        byte[] data;

        if (pieces.size() == 1) {
            data = pieces.get(0).getData();
        } else {
            data = new byte[size];
            int out = 0;

            for (MessageProto.MessagePiece piece : pieces) {
                System.arraycopy(piece.getData(), 0, data, out, piece.getData().length);
                out += piece.getData().length;
            }
        }

        Logger2.info(TAG, "Message reconstruct completed, returning message size : " + data.length);
        MessageProto.Command command = null;
        try {
            command = MessageProto.Command.parse(data);
        } catch (Exception e) {
            Logger2.info(TAG, "Parse request from message pieces failed.", e);
        }
        return command;
    }

    /**
     * Notes the received size with the stats service when one is set, then calls every listener in
     * registration order on the reader thread; a null command is not passed to listeners.
     */
    private void publish(MessageProto.Command command) {
        if (DebugConfig.ENABLED) {
            Logger.debug(TAG, "publish: " + PacketDescriber.describe(command));
        }

        long start = SystemClock.elapsedRealtime();
        if (statsService != null) {
            try {
                statsService.noteReceive(StatsService.getPayloadName(command), StatsService.getSerializedSize(command));
            } catch (RemoteException e) {
                Logger2.info(TAG, "noteReceive failed.", e);
            }
        }
        if (listeners != null && command != null) {
            for (PacketListener listener : listeners) {
                listener.onPacket(command);
            }
        }
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - start;
        // The timing covers the stats call and all listeners; over one second logs a warning in
        // debug builds.
        if (DebugConfig.ENABLED && elapsed > 1000) {
            Logger.warn(TAG, "heavy operation for incoming data: " +
                    PacketDescriber.describe(command) + ", time used: " + elapsed);
        }
    }

    private File newTempFile() {
        // Time plus a random int gives distinct cache file names in most cases, even within one
        // millisecond.
        return AssetService.getInstance().cacheFile(System.currentTimeMillis() + "@" + new Random().nextInt());
    }

}
