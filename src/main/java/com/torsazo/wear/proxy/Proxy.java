package com.torsazo.wear.proxy;

import android.content.Context;
import android.util.Log;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.wear.util.LogUtils;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import companion.misc.ConnectedResult;
import companion.misc.DataMap;
import companion.misc.SettingsStore;

/**
 * The peer's network proxy on this device. Every message to the peer is a DataMap on /proxy/proxy,
 * told apart by "type": 4 closes a TCP stream, 5 carries a stream's bytes, 6 a UDP packet. The TCP
 * streams live in the socket IO manager's selector thread; the UDP relaying is the subclass's.
 */
public abstract class Proxy {
    private static final String TAG = "Proxy";

    private static final String PEER_NODE = "othernode";

    private static final String PEER_PATH = "/proxy/proxy";

    protected Context mContext;

    protected TorsazoApiClient mClient;

    protected ProxyTcpSocketIoManager mProxyTcpSocketIoManager;

    /** The open TCP streams by the peer's stream id. */
    private final Map<Integer, ProxyTcpChannel> mStreams = new ConcurrentHashMap<Integer, ProxyTcpChannel>();

    private boolean mStarted;

    public Proxy(Context context) {
        mContext = context;
        mProxyTcpSocketIoManager = new ProxyTcpSocketIoManager(this);
    }

    /** Starts the proxy service when a peer is connected now; later connects start it themselves. */
    public void startProxyIfConnected() {
        SettingsStore.NODE_API.getConnectedNodes(mClient).setResultCallback(
                new ResultCallback<ConnectedResult.Nodes>() {
                    @Override
                    public void onResult(ConnectedResult.Nodes result) {
                        if (result.getStatus().isSuccess() && !result.getNodes().isEmpty()) {
                            startProxyService();
                        }
                    }
                });
    }

    /** Starts the TCP streams' thread and the UDP relaying; a started service stays as it is. */
    protected synchronized void startProxyService() {
        if (mStarted) {
            return;
        }
        LogUtils.LOGI(TAG, "Start proxy service");
        try {
            mProxyTcpSocketIoManager.start();
        } catch (IOException e) {
            Log.e(TAG, "Failed to start the TCP socket IO thread", e);
            return;
        }
        startUdpRelayingThread();
        mStarted = true;
    }

    /** Stops both threads and closes every stream without reporting it: the peer has gone. */
    protected synchronized void stopProxyService() {
        if (!mStarted) {
            return;
        }
        LogUtils.LOGI(TAG, "Stop proxy service");
        mStarted = false;
        mProxyTcpSocketIoManager.stop();
        for (ProxyTcpChannel stream : mStreams.values()) {
            mProxyTcpSocketIoManager.closeQuietly(stream.getSocketChannel());
        }
        mStreams.clear();
        stopUdpRelayingThread();
    }

    protected abstract void startUdpRelayingThread();

    protected abstract void stopUdpRelayingThread();

    protected void addStream(ProxyTcpChannel stream) {
        ProxyTcpChannel old = mStreams.put(stream.getStreamId(), stream);
        if (old != null && old.getSocketChannel() != stream.getSocketChannel()) {
            mProxyTcpSocketIoManager.closeQuietly(old.getSocketChannel());
        }
    }

    protected ProxyTcpChannel getStream(int streamId) {
        return mStreams.get(streamId);
    }

    /** The open stream of the channel, or null. */
    ProxyTcpChannel findStream(SocketChannel channel) {
        for (ProxyTcpChannel stream : mStreams.values()) {
            if (stream.getSocketChannel() == channel) {
                return stream;
            }
        }
        return null;
    }

    /** Forgets the stream of the channel; null when it is not (or no longer) an open stream. */
    ProxyTcpChannel removeStream(SocketChannel channel) {
        ProxyTcpChannel stream = findStream(channel);
        return stream != null && mStreams.remove(stream.getStreamId(), stream) ? stream : null;
    }

    protected void sendCloseToOtherNode(int streamId) {
        DataMap map = new DataMap();
        map.put("type", 4);
        map.put("streamid", streamId);
        sendToOtherNode(map);
    }

    /** The peer closed the stream: close its socket, with no report back. */
    protected void handleCloseFromOtherNode(DataMap map) {
        int streamId = map.getInt("streamid");
        ProxyTcpChannel stream = mStreams.remove(streamId);
        LogUtils.LOGI(TAG, "Peer closed TCP stream " + streamId);
        if (stream != null) {
            mProxyTcpSocketIoManager.closeQuietly(stream.getSocketChannel());
        }
    }

    /** Queues the peer's bytes for the stream's socket; an unknown stream is reported closed. */
    protected void handleWriteFromOtherNode(DataMap map) {
        int streamId = map.getInt("streamid");
        ProxyTcpChannel stream = getStream(streamId);
        byte[] data = map.getBytes("data");
        if (stream == null) {
            Log.w(TAG, "Write to unknown TCP stream " + streamId);
            sendCloseToOtherNode(streamId);
            return;
        }
        if (data != null && data.length > 0) {
            mProxyTcpSocketIoManager.write(stream.getSocketChannel(), data);
        }
    }

    public void sendToOtherNode(DataMap map) {
        SettingsStore.MESSAGE_API.sendMessage(mClient, PEER_NODE, PEER_PATH, map.toBytes());
    }

    public static DataMap makeUdpDataMap(byte[] data, byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort) {
        DataMap map = new DataMap();
        map.put("type", 6);
        map.put("srcaddr", srcAddr);
        map.put("srcport", srcPort);
        map.put("dstaddr", dstAddr);
        map.put("dstport", dstPort);
        map.put("data", data);
        return map;
    }
}
