package companion.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on the watch's RFCOMM service and hands the accepted socket to the SocketListeners. When
 * listening or accepting fails (not by cancel), the ConnectionEstablishedListeners are called: the
 * servers read that call as "connect failed".
 */
public class BluetoothAcceptThread extends Thread {
    private final BluetoothAdapter adapter;
    private final BtVar.BtSocketType socketType;
    private final List<Channel.SocketListener> socketListeners = new CopyOnWriteArrayList<>();
    private final List<Channel.ConnectionEstablishedListener> failureListeners =
            new CopyOnWriteArrayList<>();
    private volatile BluetoothServerSocket serverSocket;
    private volatile boolean cancelled;

    public BluetoothAcceptThread(BluetoothAdapter adapter, BtVar.BtSocketType socketType) {
        super("BluetoothAcceptThread-" + socketType);
        this.adapter = adapter;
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
        BluetoothSocket socket;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(socketType.name(),
                    BtVar.SERVICE_UUID);
            if (cancelled) {
                return;
            }
            socket = serverSocket.accept();
        } catch (IOException | RuntimeException e) {
            if (!cancelled) {
                Logger.debug(BtVar.TAG, "accept failed", e);
                for (Channel.ConnectionEstablishedListener listener : failureListeners) {
                    listener.onConnectionEstablished();
                }
            }
            return;
        } finally {
            closeServerSocket();
        }
        Logger.debug(BtVar.TAG, "accepted a connection, type: " + socketType);
        for (Channel.SocketListener listener : socketListeners) {
            listener.onConnected(socket, socketType);
        }
    }

    public void cancel() {
        cancelled = true;
        closeServerSocket();
    }

    private void closeServerSocket() {
        BluetoothServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Logger.debug(BtVar.TAG, "close() of server socket failed", e);
            }
        }
    }
}
