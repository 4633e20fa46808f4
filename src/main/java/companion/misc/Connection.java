/*
 * Defines the contract MessageHubImpl uses to drive one broker connection: init must come first
 * and supplies the looper, client id, both listeners and an optional will, after which the boolean
 * calls report whether each operation succeeded.
 */
package companion.misc;

import android.content.Context;
import android.os.Looper;

import com.torsazo.mqtt.messagehub.IMessageHub;

public interface Connection {

    void init(Context context,
              Looper looper,
              String cliendId,
              IMessageHub.ConnectionListener stateListener,
              MessageListener messageListener,
              IMessageHub.WillMessage willMessage);

    boolean connect();

    boolean isConnected();

    boolean subscribe(String topic, IMessageHub.QualityOfService qos);

    boolean unsubscribe(String topic);

    void setPingUseAlarm(boolean pingUseAlarm);

    void setConnectionListener(IMessageHub.ConnectionListener stateListener);

    void setMessageListener(MessageListener messageListener);

    boolean publish(String topic, IMessageHub.QualityOfService qos, byte[] payload);

    boolean disconnect();

    /**
     * Receives each inbound message as topic, integer QoS level and raw payload bytes;
     * MessageHubImpl re-posts it onto its handler thread before decoding.
     */
    interface MessageListener {
        void onMessageArrived(String topic, int qos, byte[] payload);
    }
}
