package companion.misc;

import com.torsazo.android.node.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth channel to the peer node, over one transport: it passes the transport's frames and
 * state changes on as its own, and keeps the peer's node id from the node handshake.
 */
public class BluetoothChannel implements Channel {
    private final BaseChannel transport;
    private final List<Channel.ReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<Channel.StateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile String peerId;

    protected BluetoothChannel(BaseChannel transport) {
        this.transport = transport;
        transport.addReadListener(new Channel.ReadListener() {
            @Override
            public void onData(byte[] buffer) {
                for (Channel.ReadListener listener : readListeners) {
                    listener.onData(buffer);
                }
            }
        });
        transport.addStateChangeListener(new Channel.StateChangeListener() {
            @Override
            public void onStateChanged(Channel.State pre, Channel.State current, Channel channel) {
                for (Channel.StateChangeListener listener : stateListeners) {
                    listener.onStateChanged(pre, current, BluetoothChannel.this);
                }
            }
        });
    }

    public void addReadListener(Channel.ReadListener listener) {
        readListeners.add(listener);
    }

    public void removeReadListener(Channel.ReadListener listener) {
        readListeners.remove(listener);
    }

    public void addStateChangeListener(Channel.StateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateChangeListener(Channel.StateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void start() {
        transport.start();
    }

    public void stop() {
        transport.stop();
    }

    public void connect(String address) {
        transport.connect(address);
    }

    @Override
    public void connect() {
        transport.connect();
    }

    @Override
    public void close() {
        transport.close();
    }

    @Override
    public boolean send(byte[] data, Node node) {
        return transport.send(data, node);
    }

    @Override
    public boolean flush() {
        return transport.flush();
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public String getNodeId() {
        return peerId;
    }

    @Override
    public boolean isReady() {
        return transport.isReady();
    }

    @Override
    public boolean isConnecting() {
        return transport.isConnecting();
    }

    @Override
    public boolean isConnected() {
        return transport.isConnected();
    }

    @Override
    public String getAddress() {
        return transport.getAddress();
    }

    /** The peer's Bluetooth address (or the name the transport was given). */
    @Override
    public String getDeviceName() {
        return transport.getDeviceName();
    }

    @Override
    public void setName(String name) {
        transport.setName(name);
    }
}
