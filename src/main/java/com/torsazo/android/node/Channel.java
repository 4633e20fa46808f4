package com.torsazo.android.node;

import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.bluetooth.BtVar;

import companion.misc.Node;

/**
 * One link to a remote node, with listener types for socket, connection, state and incoming data
 * events.
 */
public interface Channel {
    public enum State {
        STATE_NONE,               // we're doing nothing
        STATE_LISTEN,             // now listening for incoming connections
        STATE_CONNECTING,         // now initiating an outgoing connection
        STATE_CONNECTED,          // now connected to a remote device
        /**
         * These two states have no inline note; their meaning comes from the code that sets them.
         */
        STATE_CONN_LOST,
        STATE_CONN_FAILED
    }

    public interface SocketListener {
        public void onConnected(BluetoothSocket socket, BtVar.BtSocketType socketType);
    }

    public interface ConnectionEstablishedListener {
        public void onConnectionEstablished();
    }

    public interface ConnectionLostListener {
        public void onConnectionLost();
    }

    public interface StateChangeListener {
        /**
         * Both the previous and the new state are passed along with the channel, so one listener
         * can serve several channels.
         */
        public void onStateChanged(State pre, State current, Channel channel);
    }

    public interface ReadListener {
        public void onData(byte[] buffer);
    }

    public void connect();
    public void close();
    public boolean isReady();
    public boolean isConnecting();
    public String getNodeId();
    public boolean isConnected();
    public String getAddress();
    /**
     * The boolean result reports whether the send was accepted.
     */
    public boolean send(byte[] data, Node node);
    /**
     * Pushes buffered frames out; the result reports whether the flush was done.
     */
    public boolean flush();
    public String getDeviceName();
    public void setName(String name);
}
