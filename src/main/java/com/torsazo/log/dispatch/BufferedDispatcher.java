/*
 * Buffers log lines in a file-backed queue and uploads them in batches through a pluggable
 * strategy. Enqueue calls check their input and post work to a background HandlerThread. That
 * thread appends to the queue, dropping the oldest entry once 5000 are held. Reaching the flush
 * size, or the periodic timer, submits a flush to the network executor. Flushes run under
 * mFlushLock and stream queued payloads into the strategy's batch writer, removing each one only
 * after the writer accepts it. shutdown stops the executors and the thread and closes the queue
 * file.
 */
package com.torsazo.log.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.torsazo.log.Cartographer;
import com.torsazo.log.ValueMap;
import com.torsazo.log.strategy.BatchPayloadWriter;
import com.torsazo.log.strategy.DispatchStrategy;
import com.torsazo.log.util.Utils;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import companion.misc.IoUtils;
import companion.misc.Logger3;
import companion.misc.PayloadQueueFile;
import companion.misc.TrafficTagger;

public class BufferedDispatcher implements Dispatcher {
    private final static String TAG = "LogSDK";
    private final static Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * This limit counts characters of the string, while MAX_BATCH_SIZE counts UTF-8 bytes of
     * stored payloads.
     */
    private static final int MAX_PAYLOAD_SIZE = 15 * 1024; // 15KB.
    private static final int MAX_BATCH_SIZE = 2621440; // 2.5MB.
    private static final int MAX_QUEUE_SIZE = 5000;

    /**
     * Serializes flushing with the over-capacity removal in performEnqueue, since both take
     * entries off the head of the queue file.
     */
    private final Object mFlushLock = new Object();
    private final Cartographer mCartographer;
    private final ExecutorService mNetworkExecutor;
    private final ScheduledExecutorService mFlushScheduler; // 刷新池
    private final Handler mHandler;
    private final HandlerThread mLogThread;
    private final DispatchStrategy mStrategy;

    /**
     * This is the queue length at which an enqueue triggers a flush without waiting for the timer.
     */
    private int mFlushQueueSize;
    private PayloadQueueFile mQueueFile;
    private boolean mShutdown;

    public static synchronized BufferedDispatcher create(Context context,
            ExecutorService networkExecutor, String filename, DispatchStrategy strategy) {
        // The defaults flush every 30000 ms (30 seconds), and also as soon as the queue holds 20
        // entries.
        return create(context, networkExecutor, filename, strategy, 30000, 20); // 30秒 20
    }

    public static synchronized BufferedDispatcher create(Context context,
            ExecutorService networkExecutor, String filename, DispatchStrategy strategy,
            long flushIntervalInMillis, int flushQueueSize) {
        PayloadQueueFile queueFile;
        // Queue files live in the app-private "log_queue" directory. A queue that cannot be opened
        // even after deleting it surfaces as an unchecked IOError.
        File folder = context.getDir("log_queue", Context.MODE_PRIVATE);
        try {
            queueFile = createQueueFile(folder, filename);
        } catch (IOException e) {
            throw new IOError(e);
        }
        return new BufferedDispatcher(context, queueFile, networkExecutor, strategy,
                flushIntervalInMillis, flushQueueSize);
    }

    private BufferedDispatcher(Context context, PayloadQueueFile queueFile, ExecutorService executor,
            DispatchStrategy strategy, long flushIntervalInMillis, int flushQueueSize) {
        mCartographer = Cartographer.INSTANCE;
        mStrategy = strategy;

        mNetworkExecutor = executor;
        mFlushQueueSize = flushQueueSize;
        mQueueFile = queueFile;

        // All queue appends run on this single thread, so entries are added in the order their
        // runnables were posted.
        mLogThread = new HandlerThread("BufferedDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        mLogThread.start();
        mHandler = new Handler(mLogThread.getLooper());

        mFlushScheduler = Executors.newScheduledThreadPool(1, new Utils.AnalyticsThreadFactory());
        // The first timed flush fires one full interval after construction. The timer task only
        // posts to the handler, so the flush decision itself runs on the log thread.
        mFlushScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, flushIntervalInMillis, flushIntervalInMillis, TimeUnit.MILLISECONDS);
    }

    private static PayloadQueueFile createQueueFile(File folder, String filename) throws IOException {
        createDirectory(folder);
        File file = new File(folder, filename);
        try {
            return new PayloadQueueFile(file);
        } catch (IOException e) {
            // An unreadable queue file is deleted and reopened once, which loses its entries. A
            // failed delete or a second failed open ends in an IOException.
            if (file.delete()) {
                return new PayloadQueueFile(file);
            }
        }
        throw new IOException(
                "Could not create queue file (" + filename + ") in " + folder + ".");
    }

    private static void createDirectory(File folder) throws IOException {
        if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Could not create directory at " + folder);
        }
    }

    @Override
    public void enqueue(String logLine) {
        // Rejected lines are only logged. The length test is repeated in performEnqueue because
        // JSON from enqueue(ValueMap) arrives there unchecked.
        if (Utils.isNullOrEmpty(logLine) || logLine.length() > MAX_PAYLOAD_SIZE) {
            Logger3.warn(TAG, "Dispatcher Could not serialize payload %s", logLine);
            return;
        }
        queueToThread(new Runnable() {
            @Override
            public void run() {
                performEnqueue(logLine);
            }
        });
    }

    public void enqueue(ValueMap valueMap) {
        if (valueMap == null) {
            return;
        }

        queueToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Serialization runs on the log thread, and a map that fails to serialize is
                    // printed and dropped.
                    String payload = mCartographer.toJson(valueMap);
                    performEnqueue(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void performEnqueue(String logLine) {
        // The first size test skips the lock in the common case, and the retest inside the lock
        // covers a flush that shrank the queue meanwhile. At 5000 entries one head entry is
        // removed, so the new line brings the count back to 5000.
        if (mQueueFile.size() >= MAX_QUEUE_SIZE) {// 队列已满时丢弃最旧的一条
            synchronized (mFlushLock) {
                if (mQueueFile.size() >= MAX_QUEUE_SIZE) {
                    Utils.debug("Queue is at max capacity (%s), removing oldest payload.",
                            mQueueFile.size());
                    try {
                        mQueueFile.remove();
                    } catch (IOException e) {
                        throw new IOError(e);
                    }
                }
            }
        }
        try {
            // An oversized or empty payload is logged here instead of queued, and the flush check
            // below still runs.
            if (Utils.isNullOrEmpty(logLine) || logLine.length() > MAX_PAYLOAD_SIZE) {
                throw new IOException("Could not serialize payload " + logLine);
            }
            mQueueFile.add(logLine.getBytes(UTF_8));
        } catch (IOException e) {
            Utils.error(e, "Could not add payload %s to queue: %s.", logLine, mQueueFile);
        }

        Utils.debug("Enqueued %s payload. Queue size is now : %s.", logLine, mQueueFile.size());
        // With the default of 20, the twentieth entry and every later enqueue while the queue
        // stays at 20 or more submit a flush.
        if (mQueueFile.size() >= mFlushQueueSize) {
            submitFlush();
        }
    }

    private void submitFlush() {
        // shouldFlush is checked here to avoid submitting empty tasks. It is checked again in
        // performFlush because the queue or the strategy may change before the task runs.
        if (!shouldFlush())
            return;

        mNetworkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (mFlushLock) {
                    performFlush();
                }
            }
        });
    }

    private void performFlush() {
        if (!shouldFlush())
            return;

        Utils.debug("Uploading payloads in queue to Segment.");

        BatchPayloadWriter writer = null;
        try {
            TrafficTagger.setThreadTag(0x12340001);
            String log;
            Map<String, String> param = new HashMap<String, String>();
            param.put("totallines", String.valueOf(mQueueFile.size()));
            // The strategy receives the queue length at flush start as "totallines", even if the
            // batch stops early.
            writer = mStrategy.createBatchWriter(param);

            writer.beginBatchArray();

            int payloadsSize = 0;
            // Bytes are counted after each accepted payload, so the last one can push the total
            // past 2621440 by up to one payload. Remaining entries wait for the next flush.
            while (payloadsSize < MAX_BATCH_SIZE) {
                byte[] payload = mQueueFile.peek();
                if (payload == null) {
                    break;
                }

                log = new String(payload, UTF_8);
                // An entry is removed only after the writer accepts it. A refusal leaves it at the
                // head of the queue for a later flush.
                if (writer.emitPayloadObject(log)) {
                    payloadsSize += payload.length;
                    mQueueFile.remove();
                } else {
                    break;
                }
            }

            writer.endBatchArray();
            Utils.debug("Uploaded %s payloads. Queue size is now %s.", payloadsSize,
                    mQueueFile.size());
        } catch (IOException e) {
            // Entries removed before the error stay removed, and the rest remain queued for a
            // later flush.
            Utils.error(e, "Error while uploading payloads");
            return;
        } catch (NoSuchElementException e) {
            Utils.error(e, "Unable to remove payload from queueFile: %s", mQueueFile);
            throw e;
        } finally {
            // This runs on every path, including the early return, so the writer is closed and the
            // thread tag cleared.
            IoUtils.closeQuietly(writer);
            TrafficTagger.clearThreadTag();
        }

    }

    void shutdown() {
        if (mShutdown) {
            // Already shut down.
            return;
        }
        mShutdown = true;

        // Executor shutdown lets already submitted flushes finish, while quit discards runnables
        // still waiting on the log thread.
        mNetworkExecutor.shutdown();
        mFlushScheduler.shutdown();
        mLogThread.quit();

        closeQuietly(mQueueFile);
    }

    private static void closeQuietly(PayloadQueueFile queueFile) {
        if (queueFile != null) {
            try {
                queueFile.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean shouldFlush() {
        // An empty queue or a disabled strategy skips the upload entirely and leaves entries on
        // disk.
        return mQueueFile.size() > 0 && mStrategy.isEnable();
    }

    public void flush() {
        // Posted to the log thread so the flush decision sees every earlier enqueue already
        // appended.
        queueToThread(new Runnable() {
            @Override
            public void run() {
                submitFlush();
            }
        });
    }

    private void queueToThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}
