package com.torsazo.wear.proxy;

import java.nio.channels.SocketChannel;

/**
 * One TCP stream that the peer opened through the proxy: the socket on this device's network and
 * the peer's id for the stream.
 */
public class ProxyTcpChannel {
    private final SocketChannel mSocketChannel;
    private final int mStreamId;

    public ProxyTcpChannel(SocketChannel socketChannel, int streamId) {
        mSocketChannel = socketChannel;
        mStreamId = streamId;
    }

    public SocketChannel getSocketChannel() {
        return mSocketChannel;
    }

    public int getStreamId() {
        return mStreamId;
    }
}
