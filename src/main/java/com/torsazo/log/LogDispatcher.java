/*
 * Buffers log lines in a QueueFile on disk and uploads them in batches through a DispatchStrategy.
 * Enqueues and flush requests are posted to one background HandlerThread, so queue appends run in
 * order on that thread. Uploads run on the network executor while holding mFlushLock, which the
 * enqueue path also takes when it evicts at capacity. A flush is submitted once the queue reaches
 * mFlushQueueSize entries, and also by a fixed-rate scheduler. After each batch, only the payloads
 * the writer accepted are removed from the head of the queue.
 */
package com.torsazo.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.torsazo.log.strategy.BatchPayloadWriter;
import com.torsazo.log.strategy.DispatchStrategy;
import com.torsazo.log.strategy.UploadException;
import com.torsazo.log.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues log payloads on disk and uploads them in batches.
 */
public class LogDispatcher {
    /**
     * Used both to encode lines into queue bytes and to decode them in PayloadWriter, so the text
     * round-trips unchanged.
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");

    // 队列的最大容量
    static final int MAX_QUEUE_SIZE = 2000;

    // 最大payload内容长度
    static final int MAX_PAYLOAD_SIZE = 15000;

    // 一次上传的最大数据大小(向服务器发送数据时)
    private static final int MAX_BATCH_SIZE = 150000;

    // service
    private ExecutorService mNetworkExecutor;

    /**
     * Single-thread scheduler that calls flush every delayInterval ms; flush only posts to the log
     * thread, so no queue work runs on this thread.
     */
    private final ScheduledExecutorService mFlushScheduler;

    // Network strategy
    private final DispatchStrategy mStrategy;

    // 该类负责向队列添加和删除数据
    private QueueFile mQueueFile;

    // 写入数据的线程
    private final HandlerThread mLogThread;

    // 写入数据的Handler
    private final Handler mHandler;

    // 触发数据上传的size
    private int mFlushQueueSize;

    // flush锁
    final Object mFlushLock = new Object();

    // 序列化及反序列化类
    final Cartographer mCartographer = Cartographer.INSTANCE;

    // 是否shutdown
    private boolean mShutdown;

    /**
     * The log thread is started before the Handler is built, because its Looper exists only once
     * the thread runs. The first periodic flush fires after one full delayInterval.
     */
    private LogDispatcher(Context context, QueueFile queueFile, ExecutorService networkExecutor,
                       DispatchStrategy strategy, long delayInterval, int flushQueueSize) {
        mStrategy = strategy;
        mNetworkExecutor = networkExecutor;
        mFlushQueueSize = flushQueueSize;

        mQueueFile = queueFile;
        mLogThread = new HandlerThread("LogDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        mLogThread.start();
        mHandler = new Handler(mLogThread.getLooper());

        // 用于定时flush
        mFlushScheduler = Executors.newScheduledThreadPool(1, new Utils.AnalyticsThreadFactory());
        mFlushScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, delayInterval, delayInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * If opening fails once, the file is deleted and opened afresh, which discards its queued
     * payloads; a second failure propagates as an IOException.
     */
    private static QueueFile createQueueFile(File folder, String filename) throws IOException {
        createDirectory(folder);
        File queueFile = new File(folder, filename);
        try {
            return new QueueFile(queueFile);
        } catch (IOException e) {
            // Delete the file and try once more.
            if (!queueFile.delete()) {
                throw new IOException("Could not create queue file (" + filename + ") in " + folder
                        + ".");
            }
        }
        return new QueueFile(queueFile);
    }

    public static void createDirectory(File file) throws IOException {
        // isDirectory is checked after mkdirs returns false, because the directory may have been
        // created by someone else in between.
        if (file.exists() || file.mkdirs() || file.isDirectory()) {
            return;
        }
        throw new IOException("Could not create directory at " + file);
    }

    /**
     * Any IOException from the queue file becomes an unchecked IOError. Each call starts its own
     * log thread and scheduler.
     */
    static synchronized LogDispatcher create(Context context, ExecutorService networkExecuter,
                                             String queueFile, DispatchStrategy strategy, long delayInterval, int flushQueueSize) {
        final QueueFile queue;
        try {
            File folder = context.getDir("log_queue", Context.MODE_PRIVATE);
            queue = createQueueFile(folder, queueFile);

        } catch (IOException e) {
            throw new IOError(e);
        }
        return new LogDispatcher(context, queue, networkExecuter, strategy, delayInterval, flushQueueSize);
    }

    /**
     * Null, empty or over-long lines are dropped silently here, before anything is posted to the
     * log thread.
     */
    public void enqueue(final String logLine) {
        if (!Utils.isNullOrEmpty(logLine) && logLine.length() <= MAX_PAYLOAD_SIZE) {
            queueToThread(new Runnable(){
                public void run() {
                    performEnqueue(logLine);
                }
            });
        }
    }

    /**
     * Serialisation runs on the log thread; if it fails, the stack trace is printed and the map is
     * dropped.
     */
    public void enqueue(final ValueMap map) {
        if (map != null) {
            queueToThread(new Runnable(){
                public void run() {
                    try {
                        String logLine = mCartographer.toJson(map);
                        performEnqueue(logLine);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    void performEnqueue(String logLine) {
        // Size is read first without the lock, then again under mFlushLock, because an upload on
        // the network executor may shrink the queue in between. At most one oldest entry is
        // removed per add, so the queue stays at the cap.
        if (mQueueFile.size() >= MAX_QUEUE_SIZE) {
            // 达到队列最大容量, 移除最老的数据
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
            // Checked again because the map path reaches here without the enqueue check. length
            // counts UTF-16 chars, so the stored UTF-8 bytes of non-ASCII text can exceed
            // MAX_PAYLOAD_SIZE.
            if (!Utils.isNullOrEmpty(logLine) && logLine.length() <= MAX_PAYLOAD_SIZE) {
                byte[] logBytes = logLine.getBytes(UTF_8);
                mQueueFile.add(logBytes);
            } else {
                throw new IOException("Could not serialize payload " + logLine);
            }
        } catch (IOException e) {
            Utils.error(e, "Could not add payload %s to queue: %s.", logLine, mQueueFile);
        }

        Utils.debug("Enqueued %s payload. Queue size is now : %s.", logLine, mQueueFile.size());

        // With a threshold of 20, the 20th entry triggers a flush. The size drops only after an
        // upload finishes, so each later enqueue before then submits another task, which waits on
        // the lock.
        if (mQueueFile.size() >= mFlushQueueSize) {
            submitFlush();
        }
    }

    /**
     * shouldFlush is checked here and again in performFlush, because by the time a task holds the
     * lock, an earlier task may already have emptied the queue.
     */
    void submitFlush() {
        if (shouldFlush()) {
            mNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (mFlushLock) {
                        performFlush();
                    }
                }
            });
        }
    }

    /**
     * Runs under mFlushLock, taken in submitFlush. The "totallines" value is the whole queue size,
     * which can exceed the number of payloads sent once the batch limit is reached.
     */
    final void performFlush() {
        if (shouldFlush()) {
            Utils.debug("Uploading payloads in queue to Segment.");
            int payloadCount = 0;
            BatchPayloadWriter writer = null;
            try {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("totallines", String.valueOf(mQueueFile.size()));
                    writer = mStrategy.createBatchWriter(params);

                    writer.beginBatchArray();
                    PayloadWriter payloadWriter = new PayloadWriter(writer);
                    mQueueFile.forEach(payloadWriter);
                    writer.endBatchArray();

                    payloadCount = payloadWriter.mPayloadCount;
                } finally {
                    try {
                        if (writer != null) {
                            // An UploadException from close is only logged, so the payloads are
                            // still removed below. Any other IOException reaches the outer catch,
                            // which returns and leaves the queue untouched for a later flush.
                            writer.close();
                        }
                    } catch (UploadException e) {
                        // Simply log and proceed to remove the rejected payloads from the queue.
                        Utils.error(e, "Payloads were rejected by server. Marked for removal.");
                    }
                }
            } catch (IOException e) {
                Utils.error(e, "Error while uploading payloads");
                return;
            }

            try {
                // Removes payloadCount entries from the head of the queue, matching the entries
                // the visitor accepted in queue order.
                mQueueFile.remove(payloadCount);
            } catch (IOException e) {
                throw new IOError(new IOException(
                        "Unable to remove " + payloadCount + " payload(s) from queueFile: " + mQueueFile, e));
            } catch (ArrayIndexOutOfBoundsException e) {
                Utils.error(e, "Unable to remove %s payload(s) from queueFile: %s", payloadCount,
                        mQueueFile);
                throw e;
            }

            Utils.debug("Uploaded %s payloads. Queue size is now %s.", payloadCount, mQueueFile.size());
        }
    }

    /**
     * The flag only stops a second call from repeating the shutdown steps; the queue file is
     * closed after the threads are told to stop.
     */
    void shutdown() {
        if (!mShutdown) {
            mNetworkExecutor.shutdown();
            mFlushScheduler.shutdown();
            mLogThread.quit();
            closeQuietly(mQueueFile);
            mShutdown = true;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                /* no-op */
            }
        }
    }

    /**
     * Both a non-empty queue and an enabled strategy are needed. While the strategy is disabled,
     * entries keep piling up to MAX_QUEUE_SIZE, with the oldest evicted.
     */
    private boolean shouldFlush() {
        return mQueueFile.size() > 0 && mStrategy.isEnable();
    }

    /**
     * Routed through the log thread, so a flush requested after some enqueues runs after those
     * appends.
     */
    public void flush() {
        queueToThread(new Runnable() {
            @Override
            public void run() {
                submitFlush();
            }
        });
    }

    void queueToThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Visitor for forEach. For each entry it reads the bytes, decodes them and hands them to the
     * batch writer, counting the accepted ones; mSize is the running byte total.
     */
    static class PayloadWriter implements QueueFile.ElementVisitor {
        int mPayloadCount;
        private int mSize;
        private BatchPayloadWriter mWriter;

        PayloadWriter(BatchPayloadWriter writer) {
            mWriter = writer;
        }

        @Override
        public boolean read(InputStream in, int length) throws IOException {
            boolean accepted = false;
            // With 149000 bytes already counted, a 2000-byte entry gives 151000, which is over
            // MAX_BATCH_SIZE, so it is not read and false is returned.
            int newSize = mSize + length;
            if (newSize <= MAX_BATCH_SIZE) {
                mSize = newSize;
                // 因为Json序列化后使用UFT-8, 所以使用该charset转回原来的字符串
                byte[] payload = new byte[length];
                in.read(payload, 0, length);
                String ps = new String(payload, UTF_8);
                accepted = mWriter.emitPayloadObject(ps);
                // mSize has already grown even when the writer rejects a payload, so rejected
                // bytes still count toward the batch limit.
                if (accepted) {
                    mPayloadCount++;
                }
            }
            return accepted;
        }
    }
}
