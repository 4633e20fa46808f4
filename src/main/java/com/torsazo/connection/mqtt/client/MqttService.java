/*
 * Bound Android service that holds one MQTT connection and routes packets between it and the
 * registered handlers. The first bind that carries both "id" and "role" extras builds the connect
 * options with a last-will ConnectionPacket, creates the MqttConnection and a KeepAliveManager,
 * and starts keep-alive; later binds only return the binder. Outgoing messages are wrapped in a
 * ConnectionPacket, encoded by PacketCodec and handed to the connection, and dispatchPacket routes
 * incoming packets by path. The "WATCH" role changes the packet type codes, limits the network
 * check to Wi-Fi and doubles the reconnect delay.
 */
package com.torsazo.connection.mqtt.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.IBinder;
import android.util.Log;

import com.torsazo.proto.connection.message.ConnectionPacket;
import com.torsazo.connection.ConnectionListener;
import com.torsazo.connection.ConnectionLogger;
import com.torsazo.connection.ConnectionService;
import com.torsazo.connection.ListenerRegistry;
import com.torsazo.connection.MessageHandler;
import com.torsazo.connection.mqtt.client.config.MqttConfig;

import java.util.HashMap;
import java.util.Timer;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttService extends Service implements ConnectionService {
    private LocalBinder binder;
    private String role;
    private String clientId;
    /**
     * Keyed by handler path, so adding a second handler for the same path replaces the first.
     */
    private HashMap<String, MessageHandler> messageHandlers = new HashMap<String, MessageHandler>();
    private KeepAliveManager keepAlive;

    /**
     * Stays null until a bind supplies both extras; isConnected and queuePacket treat null as
     * disconnected.
     */
    MqttConnection mqttClient;
    private MqttCallbackImpl callbackHandler;
    ListenerRegistry listeners = new ListenerRegistry();
    /**
     * Non-null only while a reconnect is pending, which lets start/stopReconnectTimer keep at most
     * one ReconnectTask scheduled.
     */
    Timer reconnectTimer;

    public MqttService() {
        binder = new LocalBinder(this);
        callbackHandler = new MqttCallbackImpl(this);
        reconnectTimer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the first complete bind configures the client; later binds ignore their extras.
        if (mqttClient == null) {
            clientId = intent.getStringExtra("id");
            role = intent.getStringExtra("role");
            Log.d("MqttService",
                    "onBind() " + role + " " + clientId);
            // Without both extras no client is created, and mqttClient stays null so that a later
            // bind can still create it.
            if (clientId == null || role == null) {
                return binder;
            }

            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(MqttConfig.getUserName());
            options.setPassword(MqttConfig.getPassword().toCharArray());
            options.setCleanSession(MqttConfig.isCleanSession());
            options.setConnectionTimeout(MqttConfig.getConnectionTimeout());
            options.setKeepAliveInterval(MqttConfig.getKeepAliveInterval());

            // Last-will packet published by the broker for this client
            ConnectionPacket packet = new ConnectionPacket();
            // The will type is 2 for the WATCH role and 1 for any other role, including null.
            if ("WATCH".equals(role)) {
                packet.type = 2;
            } else {
                packet.type = 1;
            }

            packet.clientId = clientId;
            packet.nodeId = MqttConfig.getWillNodeId();
            // QoS 2, not retained.
            options.setWill(MqttConfig.getWillTopic(), ConnectionPacket.toByteArray(packet), 2, false);

            mqttClient = new MqttConnection(clientId, options, this);
            keepAlive = new KeepAliveManager(this);

            mqttClient.setCallback(callbackHandler);
            startKeepAlive();
        }

        return binder;
    }

    @Override
    public void startKeepAlive() {
        if (keepAlive != null) {
            keepAlive.start();
        }
    }

    /**
     * The status packet sets only a type, 4 for WATCH and 3 otherwise, and leaves node, path and
     * data unset.
     */
    final void sendStatus() {
        ConnectionPacket packet = new ConnectionPacket();
        if ("WATCH".equals(role)) {
            packet.type = 4;
        } else {
            packet.type = 3;
        }
        queuePacket(packet);
    }

    /**
     * The only guard is isConnected, so each call made while disconnected starts a new
     * ConnectRunnable thread.
     */
    public void connect() {
        if (!isConnected()) {
            new Thread(new ConnectRunnable(this)).start();
        }
    }

    /**
     * WATCH needs the Wi-Fi network in the CONNECTED state; other roles accept any active network
     * that reports itself available.
     */
    public boolean isNetworkAvailable() {
        if ("WATCH".equals(role)) {
            return isWifiConnected();
        } else {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isAvailable());
        }
    }

    private boolean isWifiConnected() {
        boolean isWifiEnabled = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                State state = networkInfo.getState();
                ConnectionLogger.debug("MqttService", "wifi status: " + state.toString());
                isWifiEnabled = state == State.CONNECTED;
            }
        }

        return isWifiEnabled;
    }

    @Override
    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    @Override
    public void addMessageHandler(MessageHandler handler) {
        messageHandlers.put(handler.getPath(), handler);
    }

    @Override
    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    void dispatchPacket(ConnectionPacket packet) {
        // A packet whose path has no handler is dropped without notice.
        MessageHandler handler = messageHandlers.get(packet.path);
        if (handler != null) {
            handler.handle(packet.data);
        }
    }

    @Override
    public boolean sendMessage(String nodeId, String path, byte[] data) {
        ConnectionPacket packet = new ConnectionPacket();
        packet.nodeId = nodeId;
        packet.path = path;
        packet.data = data;

        return queuePacket(packet);
    }

    /**
     * Without mqttClient the packet is dropped. Otherwise it is handed to mqttClient whether or not it is connected, and
     * the result only reports whether it was connected at the time of the call.
     */
    private boolean queuePacket(ConnectionPacket packet) {
        boolean isSend = false;
        if (isConnected()) {
            mqttClient.send(PacketCodec.encode(packet));
            isSend = true;
        } else if (mqttClient != null) {
            mqttClient.send(PacketCodec.encode(packet));
        }

        return isSend;
    }

    final void startReconnectTimer() {
        // The delay is 10 000 ms, doubled to 20 000 ms for WATCH. The task runs once, and a call
        // made while one is pending does nothing.
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
            int delay = 10 * 1000;
            if ("WATCH".equals(role)) {
                delay <<= 1;
            }
            reconnectTimer.schedule(new ReconnectTask(this), delay);
        }
    }

    final void stopReconnectTimer() {
        if (reconnectTimer != null) {
            // Cancelling drops the pending task, and clearing the field lets startReconnectTimer
            // schedule a new one.
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    public boolean sendToDefaultNode(String path, byte[] data) {
        return sendMessage("", path, data);
    }
}
