package companion.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;

/**
 * The phone's (role 5002) Bluetooth channel: an RFCOMM client socket to the watch's service,
 * carried by a BluetoothIoThread once connected.
 */
public class PhoneBluetoothChannel extends BluetoothChannel {

    public PhoneBluetoothChannel() {
        super(new RfcommClient());
    }

    static class RfcommClient extends BaseChannel implements Channel.ConnectionLostListener {
        private Thread connectThread;
        private BluetoothSocket connectingSocket;
        private volatile BluetoothIoThread ioThread;

        @Override
        public String getChannelType() {
            return "PBC";
        }

        /** A client has nothing to listen on: start only clears what an ended link left behind. */
        @Override
        public synchronized void start() {
            if (isConnected() || isConnecting()) {
                Logger.debug(BtVar.TAG, "start, skip, state: " + state);
                return;
            }
            closeThreads();
        }

        /** Connects off the caller's thread; the result comes as CONNECTED or CONN_FAILED. */
        @Override
        public synchronized void connect(String address) {
            if (isConnected() || isConnecting()) {
                Logger.debug(BtVar.TAG, "connect, skip, state: " + state);
                return;
            }
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                Logger.warn(BtVar.TAG, "connect, no adapter or bad address: " + address);
                setState(Channel.State.STATE_CONN_FAILED);
                return;
            }
            final BluetoothDevice device = adapter.getRemoteDevice(address);
            setRemoteDevice(device);
            setState(Channel.State.STATE_CONNECTING);
            connectThread = new Thread("PhoneBluetoothConnect") {
                @Override
                public void run() {
                    doConnect(adapter, device);
                }
            };
            connectThread.start();
        }

        private void doConnect(BluetoothAdapter adapter, BluetoothDevice device) {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
                synchronized (this) {
                    if (connectThread != Thread.currentThread()) {
                        closeQuietly(socket);
                        return;
                    }
                    connectingSocket = socket;
                }
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException | SecurityException e) {
                Logger.debug(BtVar.TAG, "connect failed", e);
                closeQuietly(socket);
                synchronized (this) {
                    if (connectThread == Thread.currentThread()) {
                        connectThread = null;
                        connectingSocket = null;
                        setState(Channel.State.STATE_CONN_FAILED);
                    }
                }
                return;
            }
            synchronized (this) {
                // stop() while connecting drops the socket.
                if (connectThread != Thread.currentThread()) {
                    closeQuietly(socket);
                    return;
                }
                connectThread = null;
                connectingSocket = null;
                onConnected(socket, BtVar.BtSocketType.SECURE_ANDROID_SERVER);
            }
        }

        @Override
        public synchronized void onConnected(BluetoothSocket socket, BtVar.BtSocketType type) {
            closeThreads();
            try {
                if (socket.getRemoteDevice() != null) {
                    setRemoteDevice(socket.getRemoteDevice());
                }
                BluetoothIoThread thread = new BluetoothIoThread(socket, socket.getInputStream(),
                        socket.getOutputStream());
                thread.setDisconnectListener(this);
                thread.setDataListener(this);
                ioThread = thread;
                thread.start();
                setState(Channel.State.STATE_CONNECTED);
            } catch (IOException e) {
                Logger.debug(BtVar.TAG, "Failed to get bluetooth streams", e);
                closeQuietly(socket);
                setState(Channel.State.STATE_CONN_FAILED);
            }
        }

        /** The read end and a failed write can both report one loss; it is told once. */
        @Override
        public synchronized void onConnectionLost() {
            if (state != Channel.State.STATE_CONNECTED) {
                return;
            }
            closeThreads();
            setState(Channel.State.STATE_CONN_LOST);
        }

        @Override
        public synchronized void stop() {
            connectThread = null;
            closeQuietly(connectingSocket);
            connectingSocket = null;
            closeThreads();
            setState(Channel.State.STATE_NONE);
        }

        // Not synchronized: a write waits for the IO executor, which may report a loss meanwhile.
        @Override
        public boolean send(byte[] data, Node node) {
            BluetoothIoThread thread = ioThread;
            return thread != null && thread.write(data);
        }

        @Override
        public boolean flush() {
            BluetoothIoThread thread = ioThread;
            return thread != null && thread.flush();
        }

        private void closeThreads() {
            BluetoothIoThread thread = ioThread;
            ioThread = null;
            if (thread != null) {
                thread.setDisconnectListener(null);
                thread.cancel();
            }
        }

        private static void closeQuietly(BluetoothSocket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.debug(BtVar.TAG, "close() of connect socket failed", e);
                }
            }
        }
    }
}
