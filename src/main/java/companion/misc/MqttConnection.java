/*
 * Turns the asynchronous MQTT client into blocking calls: each operation starts a request and
 * waits on its token, 10 s for connect and publish and 5 s for subscribe, unsubscribe and
 * disconnect, returning true only when no exception occurs. init must run first; it builds the
 * client with in-memory persistence and a KeepAliveScheduler as ping sender, plus the options
 * every connect reuses. connect reports its outcome to the ConnectionListener on the calling
 * thread, while connection loss and inbound messages come from the client's callback and are
 * forwarded to the two listeners.
 */
package companion.misc;

import android.content.Context;
import android.os.Looper;

import com.torsazo.mqtt.messagehub.IMessageHub;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection implements Connection, MqttCallback {

    private static final String TAG = "ConnectionImpl";
    private IMqttAsyncClient client;
    private MqttConnectOptions connectOptions;
    private KeepAliveScheduler pingScheduler;
    private IMessageHub.ConnectionListener stateListener;
    private MessageListener messageListener;
    /**
     * Read by init when it builds the scheduler, so a value set before init still takes effect.
     */
    private boolean pingUseAlarm = false;

    @Override
    public void init(Context context,
                     Looper looper,
                     String cliendId,
                     IMessageHub.ConnectionListener stateListener,
                     MessageListener messageListener,
                     IMessageHub.WillMessage willMessage) {
        try {
            Logger3.debug(TAG, "init start, id:" + cliendId);
            MemoryPersistence memoryPersistence = new MemoryPersistence();
            pingScheduler = new KeepAliveScheduler(context, looper, pingUseAlarm);
            client = new MqttAsyncClient("tcp://broker.example:14000", cliendId, memoryPersistence, pingScheduler);
            client.setCallback(this);

            connectOptions = new MqttConnectOptions();
            // A persistent session keeps this client id's broker-side subscriptions across
            // reconnects; connect times out after 10 s and keep-alive is 270 s.
            connectOptions.setCleanSession(false);
            connectOptions.setConnectionTimeout(10);
            connectOptions.setKeepAliveInterval(270);
            connectOptions.setUserName("<MQTT_USERNAME>");
            connectOptions.setPassword("<MQTT_PASSWORD>".toCharArray());
            if (willMessage != null) {
                Logger3.debug(TAG, "init, willMessage not null, topic:" + willMessage.topic);
                // QoS comes from the enum ordinal, so the order of QualityOfService constants must
                // match MQTT levels 0, 1 and 2.
                connectOptions.setWill(willMessage.topic,
                        willMessage.payload,
                        willMessage.qos.ordinal(),
                        willMessage.retained);
            } else {
                Logger3.debug(TAG, "init, WillMessage is null");
            }

            this.stateListener = stateListener;
            this.messageListener = messageListener;
            Logger3.debug(TAG, "init end, success");
        } catch (MqttException e) {
            Logger3.debug(TAG, "init end, failed", e);
        }
    }

    /**
     * mqtt init失败肯定connect失败，但不保证connect失败init就失败
     */
    @Override
    public boolean connect() {
        // Already connected returns true without notifying. Otherwise it waits up to 10000 ms; any
        // Exception, timeout included, yields false plus onDisconnected, and success calls
        // onConnected.
        boolean isSuccess = false;
        try {
            if (client.isConnected()) {
                isSuccess = true;
                Logger3.debug(TAG, "connect, skip connect request, isConnected:true");
            } else {
                Logger3.debug(TAG, "connect start");
                IMqttToken token = client.connect(connectOptions);
                token.waitForCompletion(10 * 1000);
                isSuccess = true;
                Logger3.debug(TAG, "connect end, success, mqttConnectOptions:" + connectOptions);
                if (stateListener != null) {
                    stateListener.onConnected();
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            Logger3.debug(TAG, "connect end, failed", e);
            if (stateListener != null) {
                stateListener.onDisconnected();
            }
        }
        return isSuccess;
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Checks the connected state first to fail fast instead of waiting; the broker call then has
     * 5000 ms, and any exception returns false.
     */
    @Override
    public boolean subscribe(String topic, IMessageHub.QualityOfService qos) {
        boolean isSuccess = false;
        if (!isConnected()) {
            Logger3.debug(TAG, "subscribe, skip, isConnected:false, topic:" + topic);
        } else {
            try {
                Logger3.debug(TAG, "subscribe start, topic:" + topic);
                IMqttToken token = client.subscribe(topic, qos.ordinal());
                token.waitForCompletion(5 * 1000);
                isSuccess = true;
                Logger3.debug(TAG, "subscribe end, success, topic:" + topic);
            } catch (Exception e) {
                Logger3.debug(TAG, "subscribe end, failed, topic:" + topic);
            }
        }

        return isSuccess;
    }

    @Override
    public boolean unsubscribe(String topic) {
        boolean isSuccess = false;
        if (!isConnected()) {
            Logger3.debug(TAG, "unsubscribe, skip, isConnected:false, topic:" + topic);
        } else {
            try {
                Logger3.debug(TAG, "unsubscribe start, topic:" + topic);
                IMqttToken token = client.unsubscribe(topic);
                token.waitForCompletion(5 * 1000);
                isSuccess = true;
                Logger3.debug(TAG, "unsubscribe end, success, topic:" + topic);
            } catch (Exception e) {
                Logger3.debug(TAG, "unsubscribe end, failed, topic:" + topic);
            }
        }

        return isSuccess;
    }

    /**
     * Works before init too: the scheduler only exists afterwards, so the flag is kept for init
     * and applied directly once it does.
     */
    @Override
    public void setPingUseAlarm(boolean pingUseAlarm) {
        Logger3.debug(TAG, "setPingUseAlarm pingUseAlarm:" + pingUseAlarm);
        this.pingUseAlarm = pingUseAlarm;
        if (pingScheduler != null) {
            pingScheduler.setUseAlarm(pingUseAlarm);
        }
    }

    /**
     * MessageHubImpl passes null here before disconnecting; connect and the client callbacks all
     * check for null.
     */
    @Override
    public void setConnectionListener(IMessageHub.ConnectionListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Sends non-retained and waits up to 10000 ms for completion; false when disconnected or on
     * any exception.
     */
    @Override
    public boolean publish(String topic, IMessageHub.QualityOfService qos, byte[] payload) {
        boolean isSuccess = false;
        if (!isConnected()) {
            Logger3.debug(TAG, "send, skip, isConnected:false, topic:" + topic);
        } else {
            try {
                Logger3.debug(TAG, "send start, topic:" + topic);
                IMqttToken token = client.publish(topic, payload, qos.ordinal(), false);
                token.waitForCompletion(10 * 1000);
                Logger3.debug(TAG, "send end, success,topic:" + topic);
                isSuccess = true;
            } catch (Exception e) {
                Logger3.debug(TAG, "send end, failed,topic:" + topic, e);
            }
        }
        return isSuccess;
    }

    /**
     * Clears the client callback first, so no connectionLost or messageArrived reach this object
     * during or after teardown; already disconnected counts as success.
     */
    @Override
    public boolean disconnect() {
        boolean isSuccess = true;
        client.setCallback(null);
        if (!isConnected()) {
            Logger3.debug(TAG, "disconnect, skip, isConnected:false");
        } else {
            try {
                Logger3.debug(TAG, "disconnect start");
                IMqttToken token = client.disconnect();
                token.waitForCompletion(5 * 1000);
                Logger3.debug(TAG, "disconnect end, success");
            } catch (MqttException e) {
                Logger3.debug(TAG, "disconnect end, failed", e);
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Called by the MQTT client when an established connection drops; forwarded as
     * onConnectionLost.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Logger3.info(TAG, "connectionLost", cause);
        if (stateListener != null) {
            stateListener.onConnectionLost();
        }
    }

    /**
     * Runs on the client's callback thread; MessageHubImpl re-posts at once, keeping this callback
     * short.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Logger3.debug(TAG, "messageArrived, topic:" + topic);
        if (messageListener != null) {
            messageListener.onMessageArrived(topic, message.getQos(), message.getPayload());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // don't care, currently no need to implement
    }
}
