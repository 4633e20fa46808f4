/*
 * Android service that owns one IMessageHub connection, identified by an id and a role that must
 * be 1 or 2. The id and role persist in the "message_hub" shared preferences, so a plain start
 * command can rebuild the hub that the last bind set up. Each hub gets a last-will control message
 * before it connects and publishes a role-state control message once connected. After a failed or
 * lost connection, message 1 is posted to the handler with a 30-second delay. Binding with a
 * different id or role replaces the hub.
 */
package com.torsazo.mqtt.messagehub;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.torsazo.mqtt.messagehub.util.HubLog;
import com.torsazo.mqtt.proto.message.ControlMessage;
import com.torsazo.mqtt.proto.message.HubMessage;

public class MessageHubService extends Service implements ConnectionCallback {
    /**
     * Null until onStartCommand or onBind creates it; isConnected, addMessageListener,
     * setConnectionListener and sendMessage use it without a null check.
     */
    IMessageHub hub;
    private String keyId;
    private int role;
    private Handler handler;

    public MessageHubService() {
        this.handler = new ReconnectHandler(this);
    }

    private void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences("message_hub", 0);
        // Missing values yield "" and -1, which createHub rejects.
        this.keyId = prefs.getString("key_id", "");
        this.role = prefs.getInt("key_role", -1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HubLog.debug("MessageHubService", "received start command");
        // Only the first start builds a hub; with invalid stored values it stays null, and the
        // next start tries again.
        if (this.hub == null) {
            loadPrefs();
            IMessageHub ihub = createHub(this.keyId, this.role);
            this.hub = ihub;
            if (ihub != null) {
                this.hub.addConnectionListener(this);
                this.hub.connect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private IMessageHub createHub(String keyId, int role) {
        // Returns null unless the id is non-empty and the role is 1 or 2.
        if (TextUtils.isEmpty(keyId) || (role != 1 && role != 2)) {
            return null;
        }
        IMessageHub hub = new MqttMessageHub(keyId, keyId);
        ControlMessage body = new ControlMessage();
        switch (role) {
            case 1:
                body.command = 4;
                break;
            case 2:
                body.command = 3;
                break;
        }
        HubMessage message = new HubMessage();
        message.type = "Control";
        message.payload = ControlMessage.toByteArray(body);
        message.from = keyId;
        message.to = "torsazoMqttServer";
        // The will is set before any connect call, since MQTT carries it in the connect request;
        // role 1 carries command 4 and role 2 carries command 3.
        hub.setLastWill("torsazoMqttReceiver", IMessageHub.QualityOfService.AT_LEAST_ONCE, HubMessage.toByteArray(message), false);
        return hub;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Reloads the stored values so the comparison below is made against what was last saved.
        loadPrefs();
        String newKeyId = intent.getStringExtra("extra_id");
        int newRole = intent.getIntExtra("extra_role", -1);
        // This check matches createHub's own, so createHub cannot return null in the branches
        // below; bad extras get a null binder.
        if (TextUtils.isEmpty(newKeyId) || (newRole != 1 && newRole != 2)) {
            HubLog.warn("MessageHubService", "Illegal arguments when bind to " + this);
            return null;
        }
        if (this.hub == null) {
            this.hub = createHub(newKeyId, newRole);
            this.hub.addConnectionListener(this);
            this.hub.connect();
        } else if (TextUtils.equals(this.keyId, newKeyId) && this.role == newRole) {
            if (!this.hub.isConnected()) {
                this.hub.connect();
            }
        } else {
            // The listener is removed first so this service stops getting callbacks from the hub
            // it discards.
            this.hub.removeConnectionListener(this);
            this.hub.disconnect();
            this.hub = createHub(newKeyId, newRole);
            this.hub.addConnectionListener(this);
            this.hub.connect();
        }
        this.keyId = newKeyId;
        this.role = newRole;
        savePrefs(newKeyId, newRole);
        return new MessageHubBinder(this);
    }

    private void savePrefs(String keyId, int role) {
        SharedPreferences.Editor editor = getSharedPreferences("message_hub", 0).edit();
        editor.putString("key_id", keyId);
        editor.putInt("key_role", role);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed message 1 so it is not delivered after destruction.
        this.handler.removeMessages(1);
        if (this.hub != null) {
            this.hub.removeConnectionListener(this);
            this.hub.disconnect();
        }
        super.onDestroy();
    }

    public boolean isConnected() {
        return this.hub.isConnected();
    }

    public void addMessageListener(MessageListener listener) {
        this.hub.addMessageListener(listener);
    }

    public void setConnectionListener(ConnectionCallback callback) {
        this.hub.addConnectionListener(callback);
    }

    public void sendMessage(String serverId, IMessageHub.QualityOfService qos, HubMessage message) {
        // The message is dropped without notice when the topic is empty, the message is null or
        // the hub is disconnected; otherwise its from field is overwritten with this service's id.
        if (!(TextUtils.isEmpty(serverId) || message == null || !this.hub.isConnected())) {
            message.from = this.keyId;
            this.hub.publish(serverId, qos, message);
        }
    }

    @Override
    public void onConnected() {
        HubLog.info("MessageHubService", "connect success, id:" + this.keyId + " role:" + this.role);
        sendRoleState();
    }

    private void sendRoleState() {
        if (this.hub != null && this.hub.isConnected()) {
            HubMessage message = new HubMessage();
            message.from = this.keyId;
            message.to = "torsazoMqttServer";
            message.type = "Control";
            ControlMessage body = new ControlMessage();
            // Role 1 reports command 2, role 2 reports command 1, and any other role reports 0.
            switch (this.role) {
                case 1:
                    body.command = 2;
                    break;
                case 2:
                    body.command = 1;
                    break;
                default:
                    body.command = 0;
                    break;
            }
            message.payload = ControlMessage.toByteArray(body);
            this.hub.publish("torsazoMqttReceiver", IMessageHub.QualityOfService.AT_MOST_ONCE, message);
        }
    }

    @Override
    public void onConnectFailed() {
        HubLog.info("MessageHubService", "connect fail, id:" + this.keyId + " role:" + this.role);
        // Message 1 reaches the handler after 30000 ms, that is 30 seconds; onConnectionLost
        // schedules the same message.
        this.handler.sendEmptyMessageDelayed(1, 30000);
    }

    @Override
    public void onConnectionLost() {
        HubLog.info("MessageHubService", "connect lost, id:" + this.keyId + " role:" + this.role);
        this.handler.sendEmptyMessageDelayed(1, 30000);
    }
}
