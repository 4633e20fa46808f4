package com.torsazo.wear.proxy;

import android.util.Log;

import com.torsazo.wear.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import companion.misc.DataMap;

/**
 * The proxy's TCP streams on one selector thread: it finishes the non-blocking connects, reads each
 * stream and sends what it reads to the peer as type 5 {streamid, data}, writes the peer's bytes in
 * order once the stream is connected, and closes a stream that ends or fails with a type 4 report.
 */
public class ProxyTcpSocketIoManager {
    private static final String TAG = "ProxyTcpSocketIo";

    private static final int READ_BUFFER_SIZE = 16 * 1024;

    private final Proxy mProxy;

    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    /** Work for the selector thread: registrations and write interest. */
    private final Queue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();

    /** The peer's bytes not yet written, per channel, in order. */
    private final Map<SocketChannel, Queue<ByteBuffer>> mPendingWrites =
            new ConcurrentHashMap<SocketChannel, Queue<ByteBuffer>>();

    private volatile Selector mSelector;

    private volatile boolean mRunning;

    private Thread mThread;

    public ProxyTcpSocketIoManager(Proxy proxy) {
        mProxy = proxy;
    }

    public synchronized void start() throws IOException {
        if (mRunning) {
            return;
        }
        mSelector = Selector.open();
        mRunning = true;
        mThread = new Thread("ProxyTcpSocketIoThread") {
            @Override
            public void run() {
                runSelectLoop();
            }
        };
        mThread.start();
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mSelector.wakeup();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while stopping the TCP socket IO thread", e);
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mTasks.clear();
        try {
            mSelector.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close selector", e);
        }
    }

    /** Watches a channel whose non-blocking connect has begun; without a running thread it is closed. */
    public void registerConnectingChannel(final SocketChannel channel) {
        if (!mRunning) {
            Log.w(TAG, "Proxy service not started, closing the new stream");
            closeChannel(channel);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!channel.isOpen()) {
                    return;
                }
                try {
                    if (channel.isConnectionPending()) {
                        channel.register(mSelector, SelectionKey.OP_CONNECT);
                    } else {
                        channel.register(mSelector, interestOps(channel));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to register stream", e);
                    closeChannel(channel);
                }
            }
        });
    }

    /** Queues the bytes for the channel; they are written once it is connected. */
    public void write(final SocketChannel channel, byte[] data) {
        if (!channel.isOpen()) {
            return;
        }
        Queue<ByteBuffer> queue = mPendingWrites.get(channel);
        if (queue == null) {
            Queue<ByteBuffer> created = new ArrayDeque<ByteBuffer>();
            queue = mPendingWrites.putIfAbsent(channel, created);
            if (queue == null) {
                queue = created;
            }
        }
        synchronized (queue) {
            queue.add(ByteBuffer.wrap(data));
        }
        post(new Runnable() {
            @Override
            public void run() {
                SelectionKey key = channel.keyFor(mSelector);
                try {
                    if (key != null && key.isValid() && channel.isConnected()) {
                        key.interestOps(interestOps(channel));
                    }
                } catch (CancelledKeyException e) {
                    // closed meanwhile
                }
            }
        });
    }

    /** Closes the channel and, when it was an open stream, reports it closed to the peer. */
    public void closeChannel(SocketChannel channel) {
        ProxyTcpChannel stream = mProxy.removeStream(channel);
        closeQuietly(channel);
        if (stream != null) {
            LogUtils.LOGI(TAG, "Closed TCP stream " + stream.getStreamId());
            mProxy.sendCloseToOtherNode(stream.getStreamId());
        }
    }

    /** Closes the channel with no report. */
    void closeQuietly(SocketChannel channel) {
        mPendingWrites.remove(channel);
        try {
            channel.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close stream", e);
        }
        // A registered channel whose connect is still pending keeps its socket open until the
        // selector next deregisters it: wake the selector, so the peer sees the close now.
        Selector selector = mSelector;
        if (selector != null) {
            selector.wakeup();
        }
    }

    private void post(Runnable task) {
        Selector selector = mSelector;
        mTasks.add(task);
        if (selector != null) {
            selector.wakeup();
        }
    }

    private int interestOps(SocketChannel channel) {
        Queue<ByteBuffer> queue = mPendingWrites.get(channel);
        boolean pending = false;
        if (queue != null) {
            synchronized (queue) {
                pending = !queue.isEmpty();
            }
        }
        return pending ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ;
    }

    private void runSelectLoop() {
        LogUtils.LOGI(TAG, "TCP socket IO thread started");
        while (mRunning) {
            try {
                mSelector.select();
            } catch (IOException e) {
                Log.e(TAG, "select failed", e);
                break;
            }
            Runnable task;
            while ((task = mTasks.poll()) != null) {
                task.run();
            }
            Iterator<SelectionKey> keys = mSelector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                keys.remove();
                SocketChannel channel = (SocketChannel) key.channel();
                try {
                    if (key.isValid() && key.isConnectable()) {
                        channel.finishConnect();
                        key.interestOps(interestOps(channel));
                    }
                    if (key.isValid() && key.isReadable()) {
                        doRead(channel);
                    }
                    if (key.isValid() && key.isWritable()) {
                        doWrite(key, channel);
                    }
                } catch (IOException | CancelledKeyException e) {
                    // A stream closed meanwhile is no longer known, so it is not reported twice.
                    LogUtils.LOGD(TAG, "Stream failed: " + e);
                    closeChannel(channel);
                }
            }
        }
        LogUtils.LOGI(TAG, "TCP socket IO thread stopped");
    }

    private void doRead(SocketChannel channel) throws IOException {
        mReadBuffer.clear();
        int read = channel.read(mReadBuffer);
        if (read < 0) {
            closeChannel(channel);
            return;
        }
        if (read == 0) {
            return;
        }
        ProxyTcpChannel stream = mProxy.findStream(channel);
        if (stream == null) {
            closeQuietly(channel);
            return;
        }
        byte[] data = new byte[read];
        mReadBuffer.flip();
        mReadBuffer.get(data);
        DataMap map = new DataMap();
        map.put("type", 5);
        map.put("streamid", stream.getStreamId());
        map.put("data", data);
        mProxy.sendToOtherNode(map);
    }

    private void doWrite(SelectionKey key, SocketChannel channel) throws IOException {
        Queue<ByteBuffer> queue = mPendingWrites.get(channel);
        if (queue == null) {
            key.interestOps(SelectionKey.OP_READ);
            return;
        }
        synchronized (queue) {
            while (!queue.isEmpty()) {
                ByteBuffer head = queue.peek();
                channel.write(head);
                if (head.hasRemaining()) {
                    return;
                }
                queue.poll();
            }
        }
        key.interestOps(SelectionKey.OP_READ);
    }
}
