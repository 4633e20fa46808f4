/*
 * Splits outgoing commands into 16 KiB envelopes, puts them in up to five bounded queues by total
 * size, and sends them over the ChannelHandler channel from a writer loop that polls the
 * smallest-size queue first. sendMessage is the entry point and refuses a command when the link is
 * down, or when a cs connection is up and the path is not allowed. Uploads go to requestQueue, and
 * the RequestDispatcher thread turns each one into message pieces followed by file pieces. Other
 * commands collect in pendingRequests and are drained on a HandlerThread, either at once or later
 * through a windowed alarm set from the nearest deadline. Producers and the writer meet on the
 * lock monitor: producers call notifyAll after enqueuing, and the writer waits up to 10 seconds
 * when it is idle or disconnected.
 */
package com.torsazo.android.transport;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torsazo.android.stats.StatsService;
import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import companion.misc.AlarmHelper;
import companion.misc.AssetTransport;
import companion.misc.ChannelHandler;
import companion.misc.DebugConfig;
import companion.misc.Logger;
import companion.misc.MessageProto;
import companion.misc.PacketDescriber;
import companion.misc.ProtoBytes;

/**
 * The thread's own run method is the writer loop, while the producer methods run on the caller's
 * thread, the dispatcher thread or the handler thread.
 */
public class MultiQueueWriter extends Thread {

    /**
     * Size-class queues keyed by getQueueIndex and created lazily in queueForSize; a lower key
     * holds smaller commands and run polls it first.
     */
    private final SparseArray<LinkedBlockingQueue<MessagePieceWrapper>> queues =
            new SparseArray<LinkedBlockingQueue<MessagePieceWrapper>>();
    /**
     * Uploads waiting for the dispatcher. sendMessage adds to it and also scans it to drop a
     * repeated asset id.
     */
    private BlockingQueue<MessageProto.Command> requestQueue =
            new LinkedBlockingQueue<MessageProto.Command>();
    private RequestDispatcher dispatcher = new RequestDispatcher();

    /**
     * Serves only as a plain object monitor for wait and notifyAll; its Lock methods are never
     * called.
     */
    private final Lock lock = new ReentrantLock();
    private boolean stopped = false;
    /**
     * Ids of uploads whose pieces are being put into a queue right now, so sendMessage can drop a
     * repeat that arrives mid-enqueue.
     */
    private Set<String> sendingAssetIds = Collections.synchronizedSet(new HashSet<String>());
    private IMmsStats mmsStats;
    /**
     * True while a flush alarm is armed; scheduleFlush sets it and a drain clears it when it
     * cancels the alarm.
     */
    private AtomicBoolean flushScheduled = new AtomicBoolean(false);
    // Deadline of the currently armed flush alarm, guarded by flushScheduled.
    private long scheduledFlushDeadline;
    /**
     * Plain commands waiting for the next drain. They are added and removed under this list's own
     * monitor.
     */
    private final Queue<MessageProto.Command> pendingRequests =
            new LinkedList<MessageProto.Command>();
    /**
     * Bound to a dedicated HandlerThread, so drains run one at a time and away from the caller's
     * thread.
     */
    private Handler handler;
    private Context appContext;

    // Requests whose deadline is at least this far away are batched instead of sent at once.
    private static int realtimeWindowMs = 2000;

    /**
     * Path prefixes allowed while a cs connection is up, matched with startsWith in
     * startsWithWhitelisted.
     */
    private static final Set<String> realtimePrefixes;

    static {
        realtimePrefixes = new HashSet<String>();
        realtimePrefixes.add("/notify");
        realtimePrefixes.add("/datetime");
        realtimePrefixes.add("/health");
        realtimePrefixes.add("/sports");
    }
    /**
     * Paths allowed only when they are exactly equal to an entry.
     */
    private static final Set<String> exactWhitelist;

    static {
        exactWhitelist = new HashSet<String>();
        exactWhitelist.add("/companion/find_phone");
        exactWhitelist.add("/companion/screenshot_to_album");
        exactWhitelist.add("/companion/screenshot_to_album/repponse");
        exactWhitelist.add("/calendar/add");
    }

    /**
     * Called once per command, after its final piece has been sent and the transport flushed.
     */
    public interface SendListener {
        void onPieceSent(MessagePieceWrapper.RequestType requestType, String assetId);
    }

    /**
     * Pairs one envelope with what the writer needs to log and report it; assetId is null for
     * plain commands.
     */
    public static class MessagePieceWrapper {
        public enum RequestType {
            FetchRequest,
            SetRequest,
            Other
        }

        public String tag;
        public RequestType requestType;
        public String assetId;
        public MessageProto.Envelope piece;

        public MessagePieceWrapper(String tag, RequestType requestType, String assetId,
                MessageProto.Envelope piece) {
            this.tag = tag;
            this.requestType = requestType;
            this.assetId = assetId;
            this.piece = piece;
        }

        /**
         * With total 3 the pieces run from index 0 to 2, so index 2 is last. Message pieces and
         * file pieces each count their own total, so an upload has two last pieces.
         */
        public boolean isLastPiece() {
            return piece.getIndex() + 1 == piece.getTotal();
        }
    }

    /**
     * Set once in init to the asset transport; run notifies every entry after a successful flush.
     */
    private SendListener[] listeners;

    /**
     * Volatile so the double-checked test in init sees a fully built writer.
     */
    private static volatile MultiQueueWriter instance;

    /**
     * The handler thread starts here and runs until shutdown quits its looper.
     */
    private MultiQueueWriter(Context context) {
        appContext = context;
        HandlerThread handlerThread = new HandlerThread("MultiQueueWriter");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Double-checked locking builds the writer once. The dispatcher is started and the listeners
     * are set before the instance is published, so a later call with another context changes
     * nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (MultiQueueWriter.class) {
                if (instance == null) {
                    MultiQueueWriter writer = new MultiQueueWriter(context);
                    writer.dispatcher.start();
                    writer.listeners = new SendListener[] {
                            AssetTransport.getInstance()
                    };
                    instance = writer;
                }
            }
        }
    }

    /**
     * The context matters only on the first call, when it becomes appContext.
     */
    public static MultiQueueWriter getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Requires a live instance, since it is dereferenced without a check. Setting stopped ends
     * both loops: the interrupt wakes a waiting writer, and the dispatcher sees the flag within
     * its 10-second poll. quitSafely lets already-queued handler work finish, and afterwards
     * getInstance builds a fresh writer.
     */
    public static void shutdown() {
        instance.stopped = true;
        instance.interrupt();
        instance.handler.getLooper().quitSafely();
        instance = null;
    }

    /**
     * May stay null, in which case handleRequest skips the send statistics.
     */
    public void setStats(IMmsStats stats) {
        mmsStats = stats;
    }

    /**
     * A piece stays in wrapper until it is sent, and also flushed if it ends a command, so a
     * failed send or flush retries the same piece on the next pass. Scanning from queue 0 upward
     * lets small commands overtake large ones: a 100-byte command in queue 0 goes ahead of the
     * next chunk of a 2 MB upload in queue 4. Order within one queue is kept.
     */
    @Override
    public void run() {
        MessagePieceWrapper wrapper = null;
        while (!stopped) {
            try {
                // Find the queue with smallest message (if no wrapper)
                int index = -1;
                if (wrapper == null) {
                    // The bound uses <= because getQueueIndex returns queueThresholds.length for
                    // anything over 1 MiB, which gives five queues.
                    for (int i = 0; i <= queueThresholds.length; i++) {
                        LinkedBlockingQueue<MessagePieceWrapper> queue = queues.get(i);
                        if (queue != null) {
                            wrapper = queue.poll();
                        }
                        if (wrapper != null) {
                            index = i;
                            break;
                        }
                    }
                }
                // A producer's notifyAll cuts the 10-second wait short. A piece already taken is
                // held, not requeued, until the link comes back.
                if (!isConnected() || wrapper == null) {
                    try {
                        synchronized (lock) {
                            lock.wait(10 * 1000); // Wait 10 seconds
                        }
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    continue;
                }

                Logger.debug("MultiQueueWriter", "Logging sending message piece: " + wrapper.tag
                        + " " + wrapper.piece.getType() + " " + wrapper.piece.getIndex() + "/"
                        + wrapper.piece.getTotal() + ", queue " + wrapper.piece.getQueueId());
                if (!sendBytes(ProtoBytes.toByteArray(wrapper.piece))) {
                    Logger.debug("MultiQueueWriter", "send failed");
                    continue;
                }
                // For an upload, the type-0 message pieces come before the type-1 file pieces, so
                // only the last file piece triggers the flush. For other commands the last message
                // piece does.
                boolean shouldFlush = wrapper.isLastPiece();
                if (wrapper.requestType == MessagePieceWrapper.RequestType.SetRequest) {
                    if (wrapper.piece.getType() != 1) {
                        shouldFlush = false;
                    }
                }
                if (shouldFlush) {
                    if (!flushTransport()) {
                        Logger.debug("MultiQueueWriter", "flush failed");
                        continue;
                    }
                    // Listeners hear nothing after a failed flush; the piece is sent again and
                    // they are told after a later flush succeeds.
                    if (listeners != null) {
                        for (SendListener listener : listeners) {
                            listener.onPieceSent(wrapper.requestType, wrapper.assetId);
                        }
                    }
                }
                wrapper = null;
                // The pause follows only pieces just polled from the top queue, which holds
                // anything over 1 MiB. A piece carried over from a failed pass leaves index at -1.
                if (index == queueThresholds.length) {
                    // Pause briefly after a piece from the largest-size queue
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the writer thread alive after any error, and the held
                // piece, if there is one, is kept.
                Logger.debug("MultiQueueWriter", "write message pieces failed.", e);
            }
        }
    }

    /**
     * requestKey is a deadline on the elapsedRealtime clock: sendMessage passes the dataItem
     * version or 0, and the dispatcher passes 0. Returns true when an upload is fully enqueued or
     * a drain is requested, and false when a plain command is deferred, even though that command
     * still waits in pendingRequests.
     */
    private boolean handleRequest(long requestKey, MessageProto.Command message) {
        Logger.debugFormat("MultiQueueWriter", "handleRequest: tag=%s",
                PacketDescriber.describe(message));
        if (mmsStats != null) {
            try {
                mmsStats.noteSend(StatsService.getPayloadName(message),
                        StatsService.getSerializedSize(message));
            } catch (RemoteException e) {
                Logger.debug("MultiQueueWriter", "noteSend failed.", e);
            }
        }
        MessagePieceWrapper.RequestType requestType = MessagePieceWrapper.RequestType.Other;
        String assetId = null;
        if (message.fetchAsset != null) {
            requestType = MessagePieceWrapper.RequestType.FetchRequest;
            assetId = message.fetchAsset.getId();
        }
        // When both fetchAsset and setAsset are present, setAsset wins and the command is treated
        // as an upload.
        if (message.setAsset != null) {
            requestType = MessagePieceWrapper.RequestType.SetRequest;
            assetId = message.setAsset.getId();
        }

        if (message.setAsset != null) {
            return handleAssetRequest(assetId, requestType, message);
        } else {
            synchronized (pendingRequests) {
                pendingRequests.add(message);
            }
            Logger.debugFormat("MultiQueueWriter", "handleRequest, realtimeDeadline=%d, time=%d",
                    requestKey, SystemClock.elapsedRealtime());
            // At elapsedRealtime 50,000, a deadline of 53,000 is deferred because 53,000 ≥ 52,000,
            // while 51,500 or 0 drains now. The size is read after the add, so the 199th waiting
            // command forces a drain. Deferral needs a dataItem, since otherwise requestKey is 0.
            if (requestKey >= SystemClock.elapsedRealtime() + realtimeWindowMs
                    && pendingRequests.size() <= 198) {
                Logger.debugFormat("MultiQueueWriter", "handleRequest: setScheduler, uri=%s",
                        message.dataItem.getPath());
                scheduleFlush(requestKey);
            } else {
                Logger.debug("MultiQueueWriter", "MultiQueueWriter: handling immediate message");
                flushPendingRequests();
                return true;
            }
        }
        return false;
    }

    /**
     * Copying and clearing under the list's monitor means a command added during a drain waits for
     * the next drain. An empty list returns without touching the alarm. Enqueueing blocks this
     * handler thread while a target queue is full.
     */
    public void flushPendingRequests() {
        Logger.debug("MultiQueueWriter", "Signal change");
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<MessageProto.Command> requests;
                synchronized (pendingRequests) {
                    if (pendingRequests.size() <= 0) {
                        return;
                    }
                    requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                }
                // compareAndSet clears the flag and cancels the alarm at most once, so the next
                // deferred command arms a new alarm in scheduleFlush.
                if (flushScheduled.compareAndSet(true, false)) {
                    AlarmHelper.cancelAlarm(appContext, "MultiQueueWriter::QueueFlush");
                }
                for (MessageProto.Command request : requests) {
                    // A fetch keeps its type and id, so the sent piece re-arms its 5-minute resend.
                    boolean fetch = request.fetchAsset != null;
                    handleNoAssetRequest(fetch ? request.fetchAsset.getId() : null, fetch
                            ? MessagePieceWrapper.RequestType.FetchRequest
                            : MessagePieceWrapper.RequestType.Other, request);
                }
            }
        });
    }

    /**
     * Sends only commands that carry a file and returns false otherwise. The queue and the queue
     * id come from the serialized message size plus the file length, so both piece sets land in
     * one queue: a 10,000-byte message with a 300,000-byte file totals 310,000, above 256 KiB,
     * which gives index 3.
     */
    private boolean handleAssetRequest(String id,
            MessagePieceWrapper.RequestType type, MessageProto.Command message) {
        String tag = PacketDescriber.describe(message);
        Logger.debugFormat("MultiQueueWriter", "handleRequestWithAsset: tag=%s", tag);
        if (message.setAsset.hasFile()) {
            File file = new File(message.setAsset.getFilePath());
            byte[] messageBytes = ProtoBytes.toByteArray(message);
            boolean result = true;

            long bytesLen = file.length() + messageBytes.length;
            LinkedBlockingQueue<MessagePieceWrapper> queue = queueForSize(bytesLen);
            List<MessageProto.Envelope> pieces = splitIntoPieces(
                    messageBytes, getQueueIndex(bytesLen));

            if (file.exists()) {
                // Holding the queue's monitor, which handleNoAssetRequest also takes, stops other
                // producers from slipping pieces between this upload's pieces. put blocks while
                // the queue is full until the writer drains it.
                synchronized (queue) {
                    InputStream fileStream = null;
                    try {
                        // Added before the first put, so a repeat sent while this thread is
                        // blocked in put gets dropped. It is removed in finally whether or not the
                        // enqueue works.
                        sendingAssetIds.add(id);
                        for (MessageProto.Envelope piece : pieces) {
                            queue.put(new MessagePieceWrapper(tag, type, id, piece));
                        }
                        fileStream = new FileInputStream(file);
                        // The file is read one chunk at a time as queue space frees up, rather
                        // than loaded whole.
                        Iterator<MessageProto.Envelope> filePieces = streamPieces(
                                fileStream, (int) file.length(),
                                getQueueIndex(bytesLen));
                        while (filePieces.hasNext()) {
                            queue.put(new MessagePieceWrapper(tag, type, id, filePieces.next()));
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug("MultiQueueWriter", "fail to send the set asset request", e);
                        result = false;
                    } finally {
                        sendingAssetIds.remove(id);
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                Logger.debug("MultiQueueWriter", "fail to close asset file", e);
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Always returns true. A piece whose put throws is skipped, with a log only in debug builds,
     * and the remaining pieces are still enqueued.
     */
    private boolean handleNoAssetRequest(String id, MessagePieceWrapper.RequestType type,
            MessageProto.Command message) {
        String tag = PacketDescriber.describe(message);
        Logger.debugFormat("MultiQueueWriter", "handleNoAssetRequest: tag=%s", tag);
        byte[] messageBytes = ProtoBytes.toByteArray(message);
        LinkedBlockingQueue<MessagePieceWrapper> queue = queueForSize(messageBytes.length);
        List<MessageProto.Envelope> pieces =
                splitIntoPieces(messageBytes, getQueueIndex(messageBytes.length));
        // Shares the queue monitor with uploads, so the pieces of one command stay contiguous in
        // the queue.
        synchronized (queue) {
            Logger.debug("MultiQueueWriter", "put total " + pieces.size()
                    + " piece into queue " + getQueueIndex(messageBytes.length) + " start.");
            for (MessageProto.Envelope piece : pieces) {
                try {
                    queue.put(new MessagePieceWrapper(tag, type, id, piece));
                } catch (Exception e) {
                    if (DebugConfig.DEBUG) {
                        Logger.debugFormat("MultiQueueWriter", "failed to queue: " + tag, e,
                                new Object[0]);
                    }
                }
            }
            Logger.debug("MultiQueueWriter",
                "put total " + pieces.size() + " piece into queue "
                + getQueueIndex(messageBytes.length) + " finished.");
        }
        // Wakes the writer, which may be in its 10-second wait with every queue empty.
        synchronized (lock) {
            lock.notifyAll();
        }
        return true;
    }

    /**
     * Synchronizing on flushScheduled keeps the flag test and the deadline update together when
     * several producers call at once. scheduledFlushDeadline is read only when the flag was
     * already true.
     */
    private void scheduleFlush(long requestKey) {
        Logger.debugFormat("MultiQueueWriter",
            "setScheduler, deadline=%d, time=%d, queueRemainCapacity=%d",
            requestKey, SystemClock.elapsedRealtime() + realtimeWindowMs,
            200 - pendingRequests.size());
        // The first deferred request since the last drain arms an alarm, and a later one with an
        // earlier deadline moves it.
        synchronized (flushScheduled) {
        if (flushScheduled.compareAndSet(false, true) || requestKey < scheduledFlushDeadline) {
            // The window is 10% of the time left and ends at the deadline. For example, a deadline
            // 10,000 ms away gives a 1,000 ms window starting 9,000 ms from now. Setting the alarm
            // again replaces the one armed before.
            long windowSize = Math.round((requestKey - SystemClock.elapsedRealtime()) * 0.10);
            scheduledFlushDeadline = requestKey;
            AlarmHelper.scheduleWindowedAlarm(appContext, requestKey - windowSize, windowSize,
                    "MultiQueueWriter::QueueFlush");
        } else {
            Logger.debug("MultiQueueWriter",
                "MultiQueueWriter: not scheduling wakeup as a more urgent transfer already exists.");
        }
        }
    }

    private boolean isConnected() {
        return ChannelHandler.getInstance().isConnected();
    }

    /**
     * Returns false when disconnected, when the cs filter blocks the command, or when a plain
     * command is deferred. Uploads return true once queued for the dispatcher, and so does a
     * dropped duplicate; the file's existence is checked later, in handleAssetRequest.
     */
    public boolean sendMessage(MessageProto.Command message) {
        Logger.debug("MultiQueueWriter", "sendMessage, message: " + PacketDescriber.describe(message));
        if (!isConnected()) {
            Logger.debug("MultiQueueWriter", "disconnected, cannot send message: "
                    + PacketDescriber.describe(message));
            return false;
        }
        if (ChannelHandler.getInstance().isCsConnected() && !isWhitelisted(message)) {
            Logger.debug("MultiQueueWriter", "sendMessage, failed, cs connected but feature not in white list: " + PacketDescriber.describe(message));
            return false;
        }
        if (message.setAsset == null) {
            return (message.dataItem != null) ?
                handleRequest(message.dataItem.getVersion(), message) : handleRequest(0, message);
        } else {
            Logger.debug("MultiQueueWriter", requestQueue.size() + " setAssetRequests in queue "
                + "now. Now is sending " + sendingAssetIds);
            // Cancel if the request is sending.
            if (sendingAssetIds.contains(message.setAsset.getId())) {
                Logger.debug("MultiQueueWriter", "Duplicate asset is sending, cancel it.");
                return true;
            }
            // Cancel if there's duplicate request in queue.
            for (MessageProto.Command request : requestQueue) {
                if (request.setAsset != null) {
                    Logger.debug("MultiQueueWriter",
                        "Request queue asset id: " + request.setAsset.getId());
                    if (request.setAsset.getId().equals(
                            message.setAsset.getId())) {
                        Logger.error("MultiQueueWriter",
                            "Duplicate asset request " + message.setAsset.getId()
                            + ", cancel it.");
                        return true;
                    }
                }
            }
            // requestQueue is unbounded, so add never blocks; the dispatcher picks the command up
            // on its next poll.
            requestQueue.add(message);
            return true;
        }
    }

    private boolean isWhitelisted(MessageProto.Command message) {
        String path = null;
        if (message.messageData != null) {
            path = message.messageData.getPath();
        } else if (message.dataItem != null) {
            path = Uri.parse(message.dataItem.getPath()).getPath();
        } else {
            return true;
        }
        return isExactWhitelisted(path) || startsWithWhitelisted(path);
    }

    private boolean isExactWhitelisted(String path) {
        return exactWhitelist.contains(path);
    }

    /**
     * Uses plain startsWith, so "/healthcare" passes through "/health". A null or empty path
     * fails.
     */
    private boolean startsWithWhitelisted(String path) {
        if(TextUtils.isEmpty(path)) return false;
        for (String start : realtimePrefixes) {
            if (path.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Becomes true once the dispatcher has taken every upload, even if their pieces are still
     * queued or being sent.
     */
    public boolean isRequestQueueEmpty() {
        return requestQueue.isEmpty();
    }

    /**
     * Creates the queue on first use under the queues monitor, with capacity 100 for index 0 and
     * 30 for the rest. With 16 KiB pieces, a higher queue holds at most about 480 KiB waiting
     * before put blocks.
     */
    private LinkedBlockingQueue<MessagePieceWrapper> queueForSize(long bytesLen) {
        int index = getQueueIndex(bytesLen);
        synchronized (queues) {
            LinkedBlockingQueue<MessagePieceWrapper> queue = queues.get(index);
            if (queue == null) {
                if (index == 0) {
                    queue = new LinkedBlockingQueue<MessagePieceWrapper>(100);
                } else {
                    queue = new LinkedBlockingQueue<MessagePieceWrapper>(30);
                }
                queues.append(index, queue);
            }
            return queue;
        }
    }

    /**
     * Upper bounds in bytes for indexes 0 to 3; any larger size maps to index 4.
     */
    private final static long queueThresholds[] = {
            128,
            16 * 1024,
            256 * 1024,
            1024 * 1024
    };

    /**
     * Returns the first index whose threshold is not below the size: 128 gives 0, 129 gives 1,
     * 20,000 gives 2 and 2,000,000 gives 4.
     */
    private static int getQueueIndex(long bytesLen) {
        int i = 0;
        for (; i < queueThresholds.length; i++) {
            if (queueThresholds[i] >= bytesLen) {
                break;
            }
        }
        return i;
    }


    /**
     * Maximum data length of every envelope, for message pieces and file pieces alike.
     */
    private final static int CHUNK_SIZE = 16 * 1024;

    /**
     * For 40,000 bytes the total is (39,999 / 16,384) + 1 = 3, giving pieces of 16,384, 16,384 and
     * 7,232 bytes with indexes 0 to 2, all of type 0. An empty array produces no pieces.
     */
    private static List<MessageProto.Envelope> splitIntoPieces(byte[] messageBytes, int queueId) {
        List<MessageProto.Envelope> result = new ArrayList<MessageProto.Envelope>();
        int totalPieces = ((messageBytes.length - 1) / CHUNK_SIZE) + 1;
        for (int i = 0; i < messageBytes.length; i += CHUNK_SIZE) {
            int end = Math.min(messageBytes.length, i + CHUNK_SIZE);
            byte[] chunk = new byte[end - i];
            System.arraycopy(messageBytes, i, chunk, 0, chunk.length);
            result.add(new MessageProto.Envelope().setData(chunk)
                    .setQueueId(queueId).setIndex(i / CHUNK_SIZE).setType(0).setTotal(totalPieces));
        }
        return result;
    }

    /**
     * The read happens in hasNext, so each next must follow exactly one hasNext; a second hasNext
     * would overwrite the chunk just read. For 300,000 bytes the total is 19 type-1 pieces,
     * indexed from 0.
     */
    private static Iterator<MessageProto.Envelope> streamPieces(final InputStream inputStream,
            int bytesLen, final int queueId) {
        final int totalPieces = ((bytesLen - 1) / CHUNK_SIZE) + 1;

        return new Iterator<MessageProto.Envelope>() {

            byte[] buffer = new byte[CHUNK_SIZE];

            int position = 0;

            int readLength;

            @Override
            public boolean hasNext() {
                try {
                    readLength = inputStream.read(buffer);
                } catch (IOException e) {
                   Logger.debug("MultiQueueWriter", "fail to read byte from inputstream", e);
                   readLength = -1;
                }
                // A read failure is logged and then ends the iteration as end of file does.
                return readLength >= 0;
            }

            @Override
            public void remove() {
            }

            @Override
            public MessageProto.Envelope next() {
                return readPiece();
            }

            public MessageProto.Envelope readPiece() {
                // copyOf trims the piece to the bytes actually read, so the last chunk is not
                // padded and the shared buffer can be reused for the next read.
                return new MessageProto.Envelope().setData(Arrays.copyOf(buffer, readLength))
                    .setQueueId(queueId).setIndex(position++).setType(1).setTotal(totalPieces);
            }
        };
    }

    private boolean sendBytes(byte[] data) {
        return ChannelHandler.getInstance().send(null, data);
    }

    private boolean flushTransport() {
        return ChannelHandler.getInstance().flush();
    }

    /**
     * Takes uploads one at a time, so a large file holds back the next upload until all its pieces
     * fit into their queue. The timed poll lets it check stopped at least every 10 seconds.
     */
    class RequestDispatcher extends Thread {
        @Override
        public void run() {
            while (!stopped) {
                try {
                    MessageProto.Command message = requestQueue
                            .poll(10, TimeUnit.SECONDS);
                    if (message != null) {
                        handleRequest(0, message);
                    }
                } catch (Exception e) {
                    Logger.debug("MultiQueueWriter", "handle request failed.", e);
                }
            }
        }
    }
}
