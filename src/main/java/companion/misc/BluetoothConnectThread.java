package companion.misc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects an RFCOMM socket to the peer's service and hands it to the SocketListeners. When the
 * connect fails (not by cancel), the ConnectionEstablishedListeners are called: as with
 * BluetoothAcceptThread, the servers read that call as "connect failed".
 */
public class BluetoothConnectThread extends Thread {
    private final BluetoothDevice device;
    private final BtVar.BtSocketType socketType;
    private final List<Channel.SocketListener> socketListeners = new CopyOnWriteArrayList<>();
    private final List<Channel.ConnectionEstablishedListener> failureListeners =
            new CopyOnWriteArrayList<>();
    private volatile BluetoothSocket socket;
    private volatile boolean cancelled;

    public BluetoothConnectThread(BluetoothDevice device, BtVar.BtSocketType socketType) {
        super("BluetoothConnectThread-" + socketType);
        this.device = device;
        this.socketType = socketType;
    }

    public void addListener(Channel.SocketListener listener) {
        socketListeners.add(listener);
    }

    public void addListener(Channel.ConnectionEstablishedListener listener) {
        failureListeners.add(listener);
    }

    public void removeListener(Channel.SocketListener listener) {
        socketListeners.remove(listener);
    }

    public void removeListener(Channel.ConnectionEstablishedListener listener) {
        failureListeners.remove(listener);
    }

    @Override
    public void run() {
        BluetoothSocket connected;
        try {
            connected = device.createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
            socket = connected;
            if (cancelled) {
                closeSocket();
                return;
            }
            connected.connect();
        } catch (IOException | RuntimeException e) {
            if (!cancelled) {
                Logger.debug(BtVar.TAG, "connect failed, type: " + socketType, e);
                closeSocket();
                for (Channel.ConnectionEstablishedListener listener : failureListeners) {
                    listener.onConnectionEstablished();
                }
            }
            return;
        }
        socket = null;
        Logger.debug(BtVar.TAG, "connected, type: " + socketType);
        for (Channel.SocketListener listener : socketListeners) {
            listener.onConnected(connected, socketType);
        }
    }

    /** Stops a connect in progress; a socket already handed on belongs to its listener. */
    public void cancel() {
        cancelled = true;
        if (isAlive()) {
            closeSocket();
        }
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.debug(BtVar.TAG, "close() of connect socket failed", e);
            }
        }
    }
}
