/*
 * Relays UDP packets between the other node and remote hosts using one connected, non-blocking
 * DatagramChannel per source/destination pair. getDatagramChannel runs on the caller's thread: it
 * records the pair in two inverse maps guarded by mLock and queues the channel for registration.
 * runSelectLoop runs on a dedicated thread, registers queued channels, reads replies and sends
 * them to the other node through the proxy. The required call order is setup, then runSelectLoop
 * on its own thread, then shutdown, joining that thread, and cleanup.
 */
package com.torsazo.wear.companion.proxy;

import android.util.Log;

import com.torsazo.wear.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import companion.misc.DataMap;

public class UdpRelayingManager {
    private static final String TAG = "UdpRelayingManager";

    /**
     * Guards both maps, which are touched by caller threads in getDatagramChannel and by the
     * relaying thread in doRead and doClose.
     */
    private final Object mLock = new Object();

    /**
     * Buffer used for receiving UDP packets.
     */
    private ByteBuffer mByteBuffer;

    private Selector mSocketSelector;

    /**
     * Determines when the manager is running or not.
     * this is volatile to ensure setting it to false is visible to other threads immediately, so we
     * can gracefully shut down the connection.
     */
    private volatile boolean mRunning;

    /**
     * This map and mChannelToAddressMap are inverses, kept in step under mLock by
     * getDatagramChannel, doClose and cleanup.
     */
    private Map<SrcDstAddressPair, DatagramChannel> mAddressToChannelMap;

    private Map<DatagramChannel, SrcDstAddressPair> mChannelToAddressMap;

    /**
     * Contains list of datagram channels pending to be registered with the selector.
     */
    private final Set<DatagramChannel> mChannelsForRegistration;

    /**
     * Proxy used to relay received UDP packets to the other node.
     */
    private CompanionProxy mProxy;

    public UdpRelayingManager(CompanionProxy proxy) {
        // 65535 bytes is the largest size a 16-bit UDP length field can describe, so one read can
        // hold any ordinary datagram.
        mByteBuffer = ByteBuffer.allocateDirect(65535);

        mAddressToChannelMap = new HashMap<SrcDstAddressPair, DatagramChannel>();
        mChannelToAddressMap = new HashMap<DatagramChannel, SrcDstAddressPair>();
        mChannelsForRegistration = new HashSet<DatagramChannel>();
        mProxy = proxy;
    }

    private void close(SelectionKey key) {
        // The key is cancelled before the channel is closed, so the selector drops it on its next
        // select.
        key.cancel();
        doClose((DatagramChannel) key.channel());
    }

    private void disconnectAllPendingSockets() {
        // Runs on the relaying thread after the loop ends. Channels still queued in
        // mChannelsForRegistration have no key yet, so they are not visited here.
        for (SelectionKey key : mSocketSelector.keys()) {
            if (key.channel().isOpen()) {
                close(key);
            }
        }
    }

    private void doClose(DatagramChannel channel) {
        synchronized (mLock) {
            // Removing by channel yields the pair needed to remove the reverse entry.
            SrcDstAddressPair addressPair = mChannelToAddressMap.remove(channel);
            if (addressPair != null) {
                mAddressToChannelMap.remove(addressPair);
            }
        }
        try {
            channel.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException when closing channel", e);
        }
    }

    /**
     * @return number of bytes read from the channel, or -1 if the channel is unavailable.
     */
    private int doRead(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        SrcDstAddressPair addresses;
        synchronized (mLock) {
            addresses = mChannelToAddressMap.get(channel);
            // A channel without a map entry was already closed or cleared by cleanup, so its key
            // is closed and -1 returned.
            if (addresses == null) {
                Log.e(TAG, "Reading a channel not registered");
                close(key);
                return -1;
            }
        }
        // clear resets the position to 0 and the limit to capacity. After a 12-byte read, flip
        // sets limit 12 and position 0, so data receives exactly 12 bytes.
        mByteBuffer.clear();
        int result = channel.read(mByteBuffer);
        if (result == -1) {
            Log.e(TAG, "Datagram channel is unavailable for a readable key");
            close(key);
        } else {
            mByteBuffer.flip();
            byte[] data = new byte[mByteBuffer.remaining()];
            mByteBuffer.get(data);
            // Relay the packet back to the other node.
            DataMap map = CompanionProxy.makeUdpDataMap(data,
                    addresses.dstSocketAddr.getAddress().getAddress(),
                    addresses.dstSocketAddr.getPort(),
                    addresses.srcSocketAddr.getAddress().getAddress(),
                    addresses.srcSocketAddr.getPort());
            LogUtils.LOGD(TAG, String.format("Received UDP packet from %s:%s to %s:%s",
                    new String(addresses.dstSocketAddr.getAddress().getAddress()),
                    addresses.dstSocketAddr.getPort(),
                    new String(addresses.srcSocketAddr.getAddress().getAddress()),
                    addresses.srcSocketAddr.getPort()));
            mProxy.sendToOtherNode(map);
        }

        return result;
    }

    /**
     * @return whether any pending datagram channel was registered with the selector.
     */
    private boolean registerChannels() throws ClosedChannelException {
        List<DatagramChannel> channelsForRegistration = new ArrayList<DatagramChannel>();
        // Copying and clearing under the set's lock lets getDatagramChannel keep queuing while
        // this thread registers the copied channels.
        synchronized (mChannelsForRegistration) {
            channelsForRegistration.addAll(mChannelsForRegistration);
            mChannelsForRegistration.clear();
            for (DatagramChannel channel : channelsForRegistration) {
                channel.register(mSocketSelector, SelectionKey.OP_READ);
            }
        }
        return !channelsForRegistration.isEmpty();
    }

    public void cleanup() {
        // Called only after the relaying thread has been joined; closing the selector also
        // releases any remaining keys.
        synchronized (mLock) {
            mAddressToChannelMap.clear();
            mChannelToAddressMap.clear();
        }

        try {
            mSocketSelector.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close selector", e);
        }
    }

    public DatagramChannel getDatagramChannel(InetSocketAddress src, InetSocketAddress dst)
            throws IOException {
        // Equal src and dst values give an equal pair, so repeated packets of one flow reuse the
        // same channel.
        SrcDstAddressPair addressPair = new SrcDstAddressPair(src, dst);
        DatagramChannel channel;
        synchronized (mLock) {
            channel = mAddressToChannelMap.get(addressPair);
            if (channel != null) {
                return channel;
            }
        }

        channel = DatagramChannel.open();
        // A connected DatagramChannel only receives datagrams from dst, so doRead can attribute
        // each reply by channel alone.
        channel.connect(dst);
        channel.configureBlocking(false);
        // Queued instead of registered here, because Selector.register can block while the
        // relaying thread sits in select.
        synchronized (mChannelsForRegistration) {
            mChannelsForRegistration.add(channel);
        }

        synchronized (mLock) {
            mAddressToChannelMap.put(addressPair, channel);
            mChannelToAddressMap.put(channel, addressPair);
            // wakeup makes a blocked select return so the loop reaches registerChannels. Before
            // setup the selector is null and the channel simply waits in the queue.
            if (mSocketSelector != null) {
                mSocketSelector.wakeup();
            }
        }

        return channel;
    }

    public void runSelectLoop() throws IOException {
        Log.i(TAG, "Udp relaying thread started");
        // Exits after shutdown clears mRunning and wakes select; then every still-registered
        // channel is closed.
        while (mRunning) {
            mSocketSelector.select();
            Set<SelectionKey> keys = mSocketSelector.selectedKeys();
            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();

                if (key.isValid()) {
                    if (key.isReadable()) {
                        int read = doRead(key);
                        // Keys whose read returned 0 stay in the selected set, while -1 and
                        // positive counts are removed.
                        if (0 != read) {
                            iterator.remove();
                        }
                    }
                } else {
                    Log.w(TAG, "Invalid selection key:" + iterator.toString());
                    iterator.remove();
                }
            }
            // Runs after every select, including wakeups caused by getDatagramChannel.
            registerChannels();
        }
        disconnectAllPendingSockets();
    }

    public void setup() throws IOException {
        mSocketSelector = SelectorProvider.provider().openSelector();
        // Set before runSelectLoop starts, which otherwise would exit at once.
        mRunning = true;
    }

    public void shutdown() throws IOException {
        // The volatile write is seen by the loop once wakeup makes select return.
        mRunning = false;
        // Wakes up the select() operation.
        if (mSocketSelector != null) {
            mSocketSelector.wakeup();
        }
    }

    /**
     * Map key for one flow. equals and hashCode both cover src and dst, which keeps HashMap
     * lookups consistent.
     */
    class SrcDstAddressPair {
        public InetSocketAddress srcSocketAddr;
        public InetSocketAddress dstSocketAddr;

        public SrcDstAddressPair(InetSocketAddress src, InetSocketAddress dst) {
            srcSocketAddr = src;
            dstSocketAddr = dst;
        }

        @Override
        public boolean equals(Object object) {
            // instanceof alone already returns false for null.
            if (object == null || !(object instanceof SrcDstAddressPair)) {
                return false;
            }

            SrcDstAddressPair addressPair = (SrcDstAddressPair) object;
            return srcSocketAddr.equals(addressPair.srcSocketAddr) &&
                    dstSocketAddr.equals(addressPair.dstSocketAddr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(srcSocketAddr, dstSocketAddr);
        }
    }
}
