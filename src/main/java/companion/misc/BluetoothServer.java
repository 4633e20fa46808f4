/*
 * Runs the Android-side server end of a Bluetooth channel. start() launches an accept thread and
 * enters STATE_LISTEN; when a socket arrives, onConnected replaces that thread with a
 * BluetoothIoThread that frames the traffic, and send and flush delegate to it. The synchronized
 * start, stop and onConnected share acceptThread and ioThread, and closeThreads tears both down
 * before a new one is made, so at most one of each exists. A loss reported by the IO thread sets
 * STATE_CONN_LOST.
 */
package companion.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServer extends BaseChannel implements Channel.ConnectionEstablishedListener, Channel.ConnectionLostListener {

    private BluetoothAcceptThread acceptThread;
    private BluetoothIoThread ioThread;
    private Context appContext;

    public BluetoothServer(Context service) {
        appContext = service.getApplicationContext();
    }

    @Override
    public String getChannelType() {
        return "BS";
    }

    @Override
    public synchronized void stop() {
        Logger.debug("BluetoothServer", "stop");
        closeThreads();
        setState(Channel.State.STATE_NONE);
    }

    @Override
    public synchronized void start() {
        Logger.debug("BluetoothServer", "start");
        // Skipped while connected or listening, so repeated calls do not spawn extra accept
        // threads.
        if (isConnected() || state == Channel.State.STATE_LISTEN) {
            Logger.debug("BluetoothServer", "start, skip, state: " + state);
            return;
        }

        BluetoothAdapter adapter = ChannelHandler.getBluetoothAdapter();
        // Clears any accept or IO thread left from a lost or failed connection before listening
        // again.
        closeThreads();

        if (acceptThread == null) {
            acceptThread = new BluetoothAcceptThread(adapter,
                    BtVar.BtSocketType.SECURE_ANDROID_SERVER);
            // The casts select which addListener overload, and so which kind of callback, this
            // object is registered for.
            acceptThread.addListener((Channel.SocketListener) this);
            acceptThread.addListener((Channel.ConnectionEstablishedListener) this);
            acceptThread.start();
        }

        setState(Channel.State.STATE_LISTEN);
    }

    @Override
    public synchronized void onConnected(BluetoothSocket socket, BtVar.BtSocketType type) {
        Logger.debug("BluetoothServer", "onConnected");
        // Also cancels the accept thread, so only one connection is served until start() is called
        // again.
        closeThreads();
        try {
            setRemoteDevice(socket.getRemoteDevice());
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            ioThread = new BluetoothIoThread(socket, is, os);
            // The IO thread reports loss to onConnectionLost and hands each received payload to
            // this channel as its ReadListener.
            ioThread.setDisconnectListener((Channel.ConnectionLostListener) this);
            ioThread.setDataListener((Channel.ReadListener) this);
            ioThread.start();
            setState(Channel.State.STATE_CONNECTED);
        } catch (IOException e) {
            // If the streams cannot be obtained, the socket is closed and the channel moves to
            // STATE_CONN_LOST.
            Logger.debug("BluetoothServer", "Failed to get bluetooth streams", e);
            try {
                socket.close();
            } catch (IOException closeException) {
                Logger.debug("BluetoothServer", "Failed to close bluetooth socket", closeException);
            }
            onConnectionLost();
        }
    }

    private void closeThreads() {
        if (acceptThread != null) {
            acceptThread.removeListener((Channel.SocketListener) this);
            acceptThread.removeListener((Channel.ConnectionEstablishedListener) this);
            acceptThread.cancel();
            acceptThread = null;
        }
        if (ioThread != null) {
            // The listener is cleared before cancel, so the disconnect the IO thread reports when
            // its socket closes does not reach onConnectionLost and overwrite the state the caller
            // sets.
            ioThread.setDisconnectListener(null);
            ioThread.cancel();
            ioThread = null;
        }
    }

    @Override
    public boolean send(byte[] envelopeBytes, Node channel2) {
        try {
            if (ioThread != null) {
                // Blocks for up to 30 seconds inside write; returns false when no IO thread
                // exists.
                return ioThread.write(envelopeBytes);
            }
        } catch (Exception e) {
            Logger.debug("BluetoothServer", "send, failed, length: " + envelopeBytes.length, e);
        }
        return false;
    }

    @Override
    public boolean flush() {
        try {
            if (ioThread != null) {
                return ioThread.flush();
            }
        } catch (Exception e) {
            Logger.debug("BluetoothServer", "flush, failed", e);
        }
        return false;
    }

    @Override
    public void connect(String paramString) {
        Logger.debug("BluetoothServer", "connect, do nothing");
    }

    @Override
    public void onConnectionLost() {
        Logger.debug("BluetoothServer", "onConnectionLost");
        setState(Channel.State.STATE_CONN_LOST);
    }

    @Override
    public void onConnectionEstablished() {
        Logger.debug("BluetoothServer", "onConnectionFail");
        // Accept-thread failures arrive through this callback and set STATE_CONN_FAILED.
        setState(Channel.State.STATE_CONN_FAILED);
    }
}
