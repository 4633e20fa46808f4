package companion.misc;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.mqtt.messagehub.IMessageHub;

import java.io.IOException;

/**
 * The cloud-sync (CS) channel: carries the node service's frames to the peer node through the MQTT
 * message hub while Bluetooth is down. A frame goes out as a Message2 {path CS_PATH, to = the peer
 * node id, data = the frame} on the peer's topic (its node id); Message2 on CS_PATH from the peer
 * go to the ReadListeners. It is connected while the hub is connected and the phone's client-id
 * topic is subscribed. The hub's names keep their meanings: isConnected() requests a connect,
 * isReconnecting() is "connected", subscribeWithListener() publishes.
 */
public class MessageHubChannel extends BaseChannel
        implements IMessageHub.ConnectionListener, IMessageHub.MessageListener {

    /** The hub path of CS frames (Message2.path). */
    public static final String CS_PATH = "CloudSync";
    private static final String TAG = "MessageHubChannel";

    private final Context context;
    private final IMessageHub.DeviceType deviceType;
    private final IMessageHub hub = MessageHubHolder.getMessageHub();
    private volatile String peerNodeId;
    private volatile String address;
    private boolean started;

    public MessageHubChannel(Context context, IMessageHub.DeviceType deviceType, String peerNodeId) {
        this.context = context.getApplicationContext();
        this.deviceType = deviceType;
        this.peerNodeId = peerNodeId;
    }

    @Override
    public String getChannelType() {
        return "CS";
    }

    /**
     * Initialises the hub for this device type (a second init of the same type is skipped) and
     * listens to it.
     */
    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        hub.init(context, deviceType);
        hub.addMessageListener(this);
        hub.addConnectionListener(this);
    }

    /**
     * Leaves the hub connected: push shares it.
     */
    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        hub.removeConnectionListener(this);
        hub.removeMessageListener(this);
        setState(Channel.State.STATE_NONE);
    }

    @Override
    public synchronized void connect(String address) {
        this.address = address;
        if (!started) {
            ChannelLog.warn(TAG, "connect, not started");
        } else if (hub.isReconnecting()) {
            onConnected();
        } else if (state != Channel.State.STATE_CONNECTING) {
            setState(Channel.State.STATE_CONNECTING);
            hub.isConnected();
        }
    }

    public void reset() {
        stop();
        start();
        connect(address);
    }

    @Override
    public boolean send(byte[] data, Node node) {
        if (!isConnected()) {
            ChannelLog.warn(TAG, "send, not connected");
            return false;
        }
        MessageProto.Message2 message = new MessageProto.Message2();
        message.path = CS_PATH;
        message.to = peerNodeId;
        message.data = data;
        boolean sent = hub.subscribeWithListener(peerNodeId, IMessageHub.QualityOfService.AT_LEAST_ONCE, message);
        if (sent) {
            CloudSyncTracker.getInstance().onMessageSent(data);
        }
        return sent;
    }

    /**
     * Every frame is published as it is sent, so nothing waits here.
     */
    @Override
    public boolean flush() {
        return isConnected();
    }

    /**
     * A hub channel takes no Bluetooth socket; one handed to it is closed.
     */
    @Override
    public void onConnected(BluetoothSocket socket, BtVar.BtSocketType type) {
        try {
            socket.close();
        } catch (IOException e) {
            ChannelLog.warn(TAG, "onConnected, close socket failed: " + e);
        }
    }

    @Override
    public synchronized void onConnected() {
        if (!started || state == Channel.State.STATE_CONNECTED) {
            return;
        }
        if (hub.subscribe(hub.getClientId(), IMessageHub.QualityOfService.AT_LEAST_ONCE)) {
            setState(Channel.State.STATE_CONNECTED);
        } else {
            setState(Channel.State.STATE_CONN_FAILED);
        }
    }

    @Override
    public synchronized void onConnectionLost() {
        if (started) {
            setState(Channel.State.STATE_CONN_LOST);
        }
    }

    @Override
    public synchronized void onDisconnected() {
        if (started) {
            setState(Channel.State.STATE_CONN_FAILED);
        }
    }

    /** Tells CloudSyncTracker each time the cloud link connects and drops. */
    @Override
    protected void setState(Channel.State newState) {
        boolean wasConnected = isConnected();
        super.setState(newState);
        if (!wasConnected && isConnected()) {
            CloudSyncTracker.getInstance().onConnected();
        } else if (wasConnected && !isConnected()) {
            CloudSyncTracker.getInstance().onDisconnected();
        }
    }

    @Override
    public String getTopic() {
        return CS_PATH;
    }

    @Override
    public void onMessageReceived2(String from, String to, byte[] data) {
        if (!TextUtils.equals(from, peerNodeId)) {
            ChannelLog.warn(TAG, "onMessageReceived, drop frame from " + from);
            return;
        }
        CloudSyncTracker.getInstance().onMessageReceived(data);
        onData(data);
    }

    public void setPeerId(String peerId) {
        peerNodeId = peerId;
    }

    public String getPeerNodeId() {
        return peerNodeId;
    }

    @Override
    public String getNodeId() {
        return peerNodeId;
    }

    public void updatePeerInfo(String id, String name, String address) {
        ChannelLog.info(TAG, "updatePeerInfo, id: " + id + ", name: " + name + ", address: " + address);
        peerNodeId = id;
        this.address = address;
    }

    /** The watch's Bluetooth address, which the node list is keyed by. */
    @Override
    public String getAddress() {
        return address;
    }

    /**
     * The watch's address, as BluetoothChannel gives it: ChannelHandler removes the peer's node
     * entry by it.
     */
    @Override
    public String getDeviceName() {
        return address;
    }
}
