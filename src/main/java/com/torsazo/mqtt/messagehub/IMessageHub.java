/*
 * Contract for a topic-based message hub client. It is initialised with a context and device type,
 * reports its client id and connection state, and takes a will message. It subscribes and
 * unsubscribes topics at a chosen quality of service, passes events to registered message and
 * connection listeners, and can dump its state to a PrintWriter.
 */
package com.torsazo.mqtt.messagehub;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.util.Arrays;

import companion.misc.MessageProto;

public interface IMessageHub {

    void init(Context context, DeviceType deviceType);

    String getClientId();

    DeviceType getDeviceType();

    boolean isReconnecting();

    boolean isConnected();

    void setWillMessage(WillMessage willMessage);

    boolean unsubscribe(String topic);

    boolean subscribeWithListener(String topic, QualityOfService qos, MessageProto.Message2 message);

    boolean subscribe(String topicSuffix, QualityOfService qos);

    void addMessageListener(MessageListener messageListener);

    void removeMessageListener(MessageListener messageListener);

    void addConnectionListener(ConnectionListener connectionListener);

    void removeConnectionListener(ConnectionListener connectionListener);

    void setTopicEnabled(String topicSuffix, boolean enabled);

    void dump(PrintWriter printWriter);

    enum DeviceType {
        WATCH,
        PHONE;
    }

    enum QualityOfService {
        AT_MOST_ONCE, // qos 0
        AT_LEAST_ONCE; // qos 1
    }

    /**
     * Connection listener.
     */
    interface ConnectionListener {
        void onConnected();
        void onConnectionLost();
        void onDisconnected();
    }

    /**
     * Message listener
     */
    interface MessageListener {
        String getTopic();
        void onMessageReceived2(String topic, String userName, byte[] payload);
    }

    /**
     * Plain holder with public mutable fields, compared by value in equals.
     */
    class WillMessage {
        public String topic;
        public QualityOfService qos;
        public byte[] payload;
        public boolean retained;

        @Override
        public boolean equals(Object o) {
            // Null and objects of any other type are never equal.
            if (o == null || !(o instanceof WillMessage)) {
                return false;
            }

            WillMessage that = (WillMessage) o;
            if (o == this) {
                return true;
            }

            // topic uses TextUtils.equals, so two null topics match. qos is compared by enum
            // identity and payload by array content, so two distinct arrays holding the same bytes
            // count as equal.
            return TextUtils.equals(topic, that.topic)
                && qos == that.qos
                && Arrays.equals(payload, that.payload)
                && retained == that.retained;
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("WillMessage{");
            sb.append("topic='").append(topic).append('\'');
            sb.append(", qos=").append(qos);
            // Arrays.toString prints each payload byte as a signed number, for example [72, 105].
            sb.append(", payload=").append(Arrays.toString(payload));
            sb.append(", isRetained=").append(retained);
            sb.append('}');
            return sb.toString();
        }
    }
}
