package companion.misc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transport under a channel: keeps its state and its peer device, tells the StateChangeListeners
 * every state change and hands incoming frames to the ReadListeners.
 */
public abstract class BaseChannel implements Channel, Channel.SocketListener, Channel.ReadListener {
    protected volatile Channel.State state = Channel.State.STATE_NONE;

    private final List<Channel.ReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<Channel.StateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile BluetoothDevice remoteDevice;
    private volatile String name;

    public abstract String getChannelType();

    public abstract void start();

    public abstract void stop();

    public abstract void connect(String address);

    @Override
    public abstract boolean send(byte[] data, Node node);

    @Override
    public abstract boolean flush();

    @Override
    public abstract void onConnected(BluetoothSocket socket, BtVar.BtSocketType type);

    protected void setState(Channel.State newState) {
        Channel.State pre;
        synchronized (this) {
            pre = state;
            state = newState;
        }
        Logger.debug(BtVar.TAG, getChannelType() + " state " + pre + " -> " + newState);
        for (Channel.StateChangeListener listener : stateListeners) {
            listener.onStateChanged(pre, newState, this);
        }
    }

    @Override
    public void onData(byte[] buffer) {
        for (Channel.ReadListener listener : readListeners) {
            listener.onData(buffer);
        }
    }

    /** Connects again to the peer this transport last knew. */
    @Override
    public void connect() {
        connect(getPeerAddress());
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public boolean isConnected() {
        return state == Channel.State.STATE_CONNECTED;
    }

    @Override
    public boolean isReady() {
        return isConnected();
    }

    @Override
    public boolean isConnecting() {
        return state == Channel.State.STATE_CONNECTING;
    }

    protected void setRemoteDevice(BluetoothDevice device) {
        remoteDevice = device;
    }

    public String getPeerAddress() {
        BluetoothDevice device = remoteDevice;
        return device == null ? null : device.getAddress();
    }

    /** A transport knows its peer by address; the node id comes with the channel's handshake. */
    @Override
    public String getNodeId() {
        return getPeerAddress();
    }

    @Override
    public String getAddress() {
        return getPeerAddress();
    }

    /** The name given with setName, else the peer's address. */
    @Override
    public String getDeviceName() {
        String n = name;
        return n != null ? n : getPeerAddress();
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
}
