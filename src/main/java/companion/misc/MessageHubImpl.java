/*
 * Runs a background message hub over a Connection. Public calls record state and post what-codes
 * to a HandlerThread, whose MessageHandler builds the connection, connects, schedules retries from
 * reconnectPolicy and fans connection events out to ConnectionListeners. Inbound payloads are
 * decoded as MessageProto.Message2 and dispatched by their path field to the registered
 * MessageListener. A CONNECTIVITY_ACTION receiver, registered together with each connection,
 * reconnects when the network returns and reports loss when it drops. isInitCompleted gates
 * subscribe, unsubscribe and sending, and is set true only after initConnection has built a
 * connection.
 */
package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.util.WatchInfoUtils;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MessageHubImpl extends BroadcastReceiver implements IMessageHub,
        IMessageHub.ConnectionListener, Connection.MessageListener {

    private static final String TAG = "MessageHubImpl";
    /**
     * what codes for MessageHandler: the first four drive the connection, the ON_* codes carry
     * Connection callbacks onto the handler thread, and the last two edit stateListeners there.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_REINIT = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_ON_CONNECT_SUCCESS = 4;
    private static final int MSG_ON_CONNECT_FAIL = 5;
    private static final int MSG_ON_CONNECT_LOST = 6;
    private static final int MSG_ON_MESSAGE_ARRIVED = 7;
    private static final int MSG_ADD_STATE_LISTENER = 8;
    private static final int MSG_REMOVE_STATE_LISTENER = 9;

    /**
     * Guards connection state shared by caller threads and the handler thread; subscribe and
     * unsubscribe reenter it through isReconnecting.
     */
    private final Object lock = new Object();

    private Context appContext;
    /**
     * Set once init accepts a request and never cleared, so every later init call is ignored.
     */
    private boolean isInited;
    /**
     * Cleared by setWillMessage and reinit while a rebuild is pending, so gated calls return false
     * until initConnection finishes.
     */
    private boolean isInitCompleted;
    private DeviceType deviceType;
    private String deviceId;
    private boolean useAlarm;
    private Connection connection;
    private Map<String, Boolean> featureUseAlarm = new Hashtable<>();
    private WillMessage willMessage;
    /**
     * Only touched on the handler thread, because add and remove go through what-codes, so the
     * loops in handleMessage never see a concurrent change to this HashSet.
     */
    private final Set<ConnectionListener> stateListeners = new HashSet<>();
    /**
     * Keyed by each listener's getTopic() value, which processMessage matches against a decoded
     * message's path; Hashtable's synchronized methods let caller threads and the handler thread
     * share it.
     */
    private final Map<String, IMessageHub.MessageListener> messageProcessors = new Hashtable<>();

    /**
     * Last network availability seen; onReceive only reconnects on a change from false to true, so
     * repeated broadcasts while online queue nothing extra.
     */
    private boolean networkConnected;

    /**
     * next() gives a reconnect delay in seconds, multiplied by 1000 for the handler; reset after a
     * successful connect and when the network returns.
     */
    private StepCounter reconnectPolicy;

    private Handler handler;

    /**
     * Every what-code runs on this background thread in posting order, and initConnection hands
     * the same looper to the connection.
     */
    public MessageHubImpl() {
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());
    }

    /**
     * Keeps the application context so the long-lived hub and its receiver don't hold the caller's
     * context. A repeat call keeps the first DeviceType, logging an error if the new one differs;
     * the actual setup runs later via MSG_INIT.
     */
    @Override
    public synchronized void init(Context context, DeviceType deviceType) {
        if (isInited) {
            if (this.deviceType == deviceType) {
                Logger3.debug(TAG, "init, skip request, mIsInited:true");
            } else {
                Logger3.error(TAG, "init, error occured, different DeviceType");
            }
        } else {
            appContext = context.getApplicationContext();
            this.deviceType = deviceType;
            handler.sendEmptyMessage(MSG_INIT);
            Logger3.debug(TAG, "init, send MSG_INIT msg");
            isInited = true;
        }
    }

    /**
     * A null or equal will is ignored. Before init the will is only stored and used by the first
     * initConnection; after init, isInitCompleted is cleared at once so gated calls fail until
     * MSG_REINIT has rebuilt the connection with it.
     */
    @Override
    public void setWillMessage(WillMessage willMessage) {
        synchronized (lock) {
            if (willMessage == null) {
                Logger3.debug(TAG, "setWillMessage, do nothing, WillMessage is null");
            } else if (willMessage.equals(this.willMessage)) {
                Logger3.debug(TAG, "setWillMessage, do nothing, same WillMessage");
            } else {
                this.willMessage = willMessage;
                if (isInited) {
                    Logger3.debug(TAG, "setWillMessage, WillMessage changed, reinit, send MSG_REINIT msg");
                    isInitCompleted = false;
                    handler.sendEmptyMessage(MSG_REINIT);
                }
            }
        }
    }

    /**
     * Runs on the handler thread. An empty id or the literal illegal_device_id posts another
     * MSG_INIT 5000 ms later, so setup repeats until a usable id appears.
     */
    private void initConnection() {
        synchronized (lock) {
            Logger3.debug(TAG, "init start");
            switch (deviceType) {
                case PHONE:
                    deviceId = DeviceIdProvider.getDeviceId(appContext);
                    break;
                case WATCH:
                    deviceId = SharedWearInfoHelper.getWearDeviceId(appContext);
                    break;
                default:
                    deviceId = null;
                    break;
            }
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals("illegal_device_id", deviceId)) {
                // No connection is created here and isInitCompleted stays false, so every gated
                // call keeps returning false.
                if (WatchInfoUtils.isCTATestVersion()) {
                    Logger3.debug(TAG, "init end, success, no need to init for CTATestVersion");
                } else {
                    connection = new MqttConnection();
                    // The hub serves as both listener types, and the connection shares the
                    // handler's looper; the flag applied next may already be set by
                    // setTopicEnabled.
                    connection.init(appContext, handler.getLooper(), deviceId, this, this, willMessage);
                    connection.setPingUseAlarm(useAlarm);
                    reconnectPolicy = new StepCounter(30, 30, 5 * 60);
                    // 监听网络变化
                    registerNetworkReceiver();
                    // Without a network no attempt is queued; onReceive posts MSG_CONNECT once
                    // connectivity returns.
                    if (NetworkUtils.isNetworkAvailable(appContext)) {
                        networkConnected = true;
                        handler.sendEmptyMessage(MSG_CONNECT);
                    } else {
                        networkConnected = false;
                    }
                    isInitCompleted = true;
                    Logger3.debug(TAG, "init end, success, id:" + deviceId + " mDeviceType:" + deviceType.name());
                }
            } else {
                Logger3.debug(TAG, "init end, failed, empty id or illegal device id, retry after 5000");
                handler.sendEmptyMessageDelayed(MSG_INIT, 5000);
            }
        }
    }

    /**
     * Detaches the hub as listener before disconnecting so the old connection's teardown posts
     * nothing back, then drops it and its receiver before building afresh. With no connection yet
     * (id still missing or CTA build) it only retries initConnection.
     */
    private void reinit() {
        isInitCompleted = false;
        if (connection == null) {
            Logger3.debug(TAG, "reinit, init");
            initConnection();
        } else {
            Logger3.debug(TAG, "reinit, remove listeners and unregister receiver");
            connection.setConnectionListener(null);
            connection.setMessageListener(null);
            connection.disconnect();
            connection = null;
            // 监听网络变化
            unregisterNetworkReceiver();
            initConnection();
        }
    }

    /**
     * With no handler argument, broadcasts reach onReceive on the app's main thread.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(this, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        appContext.unregisterReceiver(this);
    }

    @Override
    public String getClientId() {
        return deviceId;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Null is ignored. The add is queued, so a listener added while already connected gets no
     * onConnected until the next successful connect.
     */
    @Override
    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            handler.obtainMessage(MSG_ADD_STATE_LISTENER, listener).sendToTarget();
        }
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            handler.obtainMessage(MSG_REMOVE_STATE_LISTENER, listener).sendToTarget();
        }
    }

    /**
     * Applies immediately on the caller's thread; a later listener with the same getTopic()
     * replaces the earlier one.
     */
    @Override
    public void addMessageListener(final IMessageHub.MessageListener listener) {
        if (listener != null) {
            messageProcessors.put(listener.getTopic(), listener);
        }
    }

    /**
     * Removes whatever is stored under this listener's getTopic() key, even if another listener
     * put it there.
     */
    @Override
    public void removeMessageListener(IMessageHub.MessageListener listener) {
        if (listener != null) {
            messageProcessors.remove(listener.getTopic());
        }
    }

    /**
     * Returns true only when init has completed and the connection is already up. Otherwise it
     * returns false, and if initialized with a network available it also queues MSG_CONNECT, so a
     * call doubles as a connect request.
     */
    @Override
    public boolean isConnected() {
        boolean isRequestSend = false;
        synchronized (lock) {
            if (!isInitCompleted) {
                Logger3.debug(TAG, "connect, skip connect request, isInitCompleted:false");
            } else {
                if (connection.isConnected()) {
                    isRequestSend = true;
                    Logger3.debug(TAG, "connect, skip connect request, isConnected:true");
                } else {
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        networkConnected = false;
                        Logger3.debug(TAG, "connect, skip connect request, network unavailable");
                    } else {
                        networkConnected = true;
                        Logger3.debug(TAG, "connect, send MSG_CONNECT msg, network available");
                        handler.sendEmptyMessage(MSG_CONNECT);
                    }
                }
            }
            return isRequestSend;
        }
    }

    /**
     * The live connected state; isInitCompleted is checked first because it only turns true after
     * connection exists.
     */
    @Override
    public boolean isReconnecting() {
        synchronized (lock) {
            return isInitCompleted && connection.isConnected();
        }
    }

    /**
     * Blocks the caller, holding lock, for as long as connection.subscribe takes (MqttConnection
     * waits up to 5 s); false when uninitialized, disconnected or the broker call fails.
     */
    @Override
    public boolean subscribe(String topic, QualityOfService qos) {
        synchronized (lock) {
            boolean isSuccess = false;

            Logger3.debug(TAG, "subscribe start, topic:" + topic);
            if (!isInitCompleted) {
                Logger3.debug(TAG, "subscribe end, failed, isInitCompleted:false, topic:" + topic);
            } else {
                if (!isReconnecting()) {
                    Logger3.debug(TAG, "subscribe end, failed, isConnected:false, topic:" + topic);
                } else {
                    if (connection.subscribe(topic, qos)) {
                        Logger3.debug(TAG, "subscribe end, success, topic:" + topic);
                        isSuccess = true;
                    } else {
                        Logger3.debug(TAG, "subscribe end, failed, topic:" + topic);
                    }
                }
            }
            return isSuccess;
        }
    }

    @Override
    public boolean unsubscribe(String topic) {
        synchronized (lock) {
            boolean isSuccess = false;

            Logger3.debug(TAG, "unsubscribe start, topic:" + topic);
            if (!isInitCompleted) {
                Logger3.debug(TAG, "unsubscribe end, failed, isInitCompleted:false, topic:" + topic);
            } else {
                if (!isReconnecting()) {
                    Logger3.debug(TAG, "unsubscribe end, failed, isConnected:false, topic:" + topic);
                } else {
                    if (connection.unsubscribe(topic)) {
                        Logger3.debug(TAG, "unsubscribe end, success, topic:" + topic);
                        isSuccess = true;
                    } else {
                        Logger3.debug(TAG, "unsubscribe end, failed, topic:" + topic);
                    }
                }
            }
            return isSuccess;
        }
    }

    /**
     * Keeps one flag per featureKey and sets useAlarm to their OR: after (a, true) and (b, false)
     * it is true, and setting a to false makes it false. Keys are only overwritten, never removed;
     * before a connection exists the result waits for initConnection.
     */
    @Override
    public synchronized void setTopicEnabled(String featureKey, boolean enable) {
        if (TextUtils.isEmpty(featureKey)) {
            Logger3.error(TAG, "setUseAlarm, featureKey is empty");
        } else {
            boolean newUseAlarm = false;
            Logger3.debug(TAG, "setUseAlarm start, featureKey:" + featureKey + " useAlarm:" + enable);
            featureUseAlarm.put(featureKey, enable);
            for (Map.Entry entry : featureUseAlarm.entrySet()) {
                Logger3.debug(TAG, "setUseAlarm, featureKey:" + entry.getKey() + " useAlarm:" + entry.getValue());
                newUseAlarm = newUseAlarm || (Boolean) entry.getValue();
            }
            useAlarm = newUseAlarm;
            Logger3.debug(TAG, "setUseAlarm end, useAlarm:" + useAlarm);
            if (connection != null) {
                connection.setPingUseAlarm(useAlarm);
            }
        }
    }

    /**
     * Publishes rather than subscribes: stamps deviceId into the caller's message as from,
     * serializes it and sends it. Returns false before init completes; a null message throws only
     * after that.
     */
    @Override
    public boolean subscribeWithListener(String topic, final QualityOfService qos,
            final MessageProto.Message2 message) {
        synchronized (lock) {
            boolean isSuccess = false;
            if (!isInitCompleted) {
                isSuccess = false;
            } else {
                if (message == null) {
                    throw new IllegalArgumentException("message can not be null");
                }

                Logger3.debug(TAG, "send start, topic:" + topic);
                message.from = deviceId;
                // An empty topic routes to the server, overwriting to; otherwise to stays as the
                // caller set it.
                if (TextUtils.isEmpty(topic)) {
                    message.to = "torsazoMqttServer";
                    isSuccess = connection.publish("torsazoMqttReceiver", qos,
                            MessageProto.Message2.toByteArray(message));
                } else {
                    isSuccess = connection.publish(topic, qos, MessageProto.Message2.toByteArray(message));
                }

                if (isSuccess) {
                    Logger3.debug(TAG, "send end, success, topic:" + topic);
                } else {
                    Logger3.debug(TAG, "send end, failed, topic:" + topic);
                }
            }
            return isSuccess;
        }
    }

    @Override
    public void dump(PrintWriter printWriter) {
        printWriter.println("MessageHub state:");
        printWriter.append("mIsInited: ").println(isInited);
        printWriter.append("mIsInitCompleted: ").println(isInitCompleted);
        printWriter.append("id: ").println(deviceId);
        printWriter.append("isConnected: ").println(isReconnecting());
    }

    /**
     * The connection calls this from its connect, on the handler thread, so listeners are notified
     * on a later handler turn after connect returns.
     */
    @Override
    public void onConnected() {
        Logger3.debug(TAG, "onConnectSuccess");
        handler.sendEmptyMessage(MSG_ON_CONNECT_SUCCESS);
    }

    @Override
    public void onDisconnected() {
        Logger3.debug(TAG, "onConnectFail");
        handler.sendEmptyMessage(MSG_ON_CONNECT_FAIL);
    }

    /**
     * May arrive on the MQTT client's callback thread; posting moves all reaction onto the handler
     * thread.
     */
    @Override
    public void onConnectionLost() {
        Logger3.debug(TAG, "onConnectLost");
        handler.sendEmptyMessage(MSG_ON_CONNECT_LOST);
    }

    /**
     * Packs the three values into an ArrivedMessage so they travel in Message.obj to
     * processMessage.
     */
    @Override
    public void onMessageArrived(String topic, int qos, byte[] payload) {
        Logger3.debug(TAG, "onMessageArrived, topic: " + topic);
        handler.obtainMessage(MSG_ON_MESSAGE_ARRIVED, new ArrivedMessage(topic, qos, payload))
                .sendToTarget();
    }

    /**
     * When the network returns after being recorded down, restarts reconnectPolicy and connects at
     * once rather than waiting out a retry delay. When it drops, pending MSG_CONNECT retries are
     * removed and, if the client still reports connected, listeners hear of the loss.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger3.debug(TAG, "onReceive: " + intent);
        // 监听网络变化
        if (NetworkUtils.isNetworkAvailable(context)) {
            Logger3.debug(TAG, "network change, previousNetworkConnected: " + networkConnected);
            if (!networkConnected) {
                reconnectPolicy.reset();
                Logger3.debug(TAG, "network change, from isConnected:false to isConnected:true, send MSG_CONNECT msg");
                handler.sendEmptyMessage(MSG_CONNECT);
            }
            networkConnected = true;
        } else {
            networkConnected = false;
            handler.removeMessages(MSG_CONNECT);
            if (isReconnecting()) {
                handler.sendEmptyMessage(MSG_ON_CONNECT_LOST);
            }
        }
    }

    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * All state transitions run here one at a time; MSG_INIT takes lock, which initConnection
         * reenters.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    Logger3.debug(TAG, "handle message, MSG_INIT");
                    synchronized (lock) {
                        if (!isInitCompleted) {
                            Logger3.debug(TAG, "handleMessage, MSG_INIT, init, isInitCompleted:false");
                            initConnection();
                        } else {
                            Logger3.debug(TAG, "handleMessage, MSG_INIT, do nothing, isInitCompleted:true");
                        }
                    }
                    break;
                case MSG_REINIT:
                    Logger3.debug(TAG, "handle message, MSG_REINIT");
                    reinit();
                    break;
                case MSG_CONNECT:
                    Logger3.debug(TAG, "handle message, MSG_CONNECT");
                    // Rechecked because the message may have waited out a retry delay; setting the
                    // flag false lets onReceive post a fresh attempt when the network returns.
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        networkConnected = false;
                        Logger3.debug(TAG, "no wanted network available, skip connect");
                    } else {
                        networkConnected = true;
                        connection.connect();
                    }
                    break;
                case MSG_DISCONNECT:
                    Logger3.debug(TAG, "handle message, MSG_DISCONNECT");
                    connection.disconnect();
                    break;
                case MSG_ON_CONNECT_SUCCESS:
                    Logger3.debug(TAG, "handle message, MSG_ON_CONNECT_SUCCESS");
                    reconnectPolicy.reset();
                    for (ConnectionListener listener : stateListeners) {
                        listener.onConnected();
                    }
                    break;
                case MSG_ON_CONNECT_FAIL:
                    // With a network, the next attempt is scheduled after reconnectPolicy.next()
                    // seconds, e.g. a value of 30 gives 30000 ms; without one, onReceive handles
                    // the retry. Listeners are told either way.
                    if (NetworkUtils.isNetworkAvailable(appContext)) {
                        Logger3.debug(TAG, "handle message, MSG_ON_CONNECT_FAIL, send MSG_CONNECT");
                        networkConnected = true;
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, reconnectPolicy.next() * 1000);
                    } else {
                        Logger3.debug(TAG, "handle message, MSG_ON_CONNECT_FAIL");
                        networkConnected = false;
                    }

                    for (ConnectionListener listener : stateListeners) {
                        listener.onDisconnected();
                    }
                    break;
                case MSG_ON_CONNECT_LOST:
                    // Same retry rule as a failed connect, but listeners receive onConnectionLost.
                    if (NetworkUtils.isNetworkAvailable(appContext)) {
                        Logger3.debug(TAG, "handle message, MSG_ON_CONNECT_LOST, send MSG_CONNECT");
                        networkConnected = true;
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, reconnectPolicy.next() * 1000);
                    } else {
                        Logger3.debug(TAG, "handle message, MSG_ON_CONNECT_LOST");
                        networkConnected = false;
                    }

                    for (ConnectionListener listener : stateListeners) {
                        listener.onConnectionLost();
                    }
                    break;
                case MSG_ON_MESSAGE_ARRIVED:
                    Logger3.debug(TAG, "handle message, MSG_ON_MESSAGE_ARRIVED");
                    processMessage((ArrivedMessage) msg.obj);
                    break;
                case MSG_ADD_STATE_LISTENER:
                    Logger3.debug(TAG, "handle message, MSG_ADD_STATE_LISTENER");
                    stateListeners.add((ConnectionListener) msg.obj);
                    break;
                case MSG_REMOVE_STATE_LISTENER:
                    Logger3.debug(TAG, "handle message, MSG_REMOVE_STATE_LISTENER");
                    stateListeners.remove(msg.obj);
                    break;
                default:
                    break;
            }
        }

        /**
         * Decodes the payload as Message2 and passes from, to and data to the listener registered
         * under its path; the MQTT topic is only logged. Undecodable payloads and unknown paths
         * are logged and dropped, and a slow listener delays every queued event behind it.
         */
        private void processMessage(ArrivedMessage message) {
            if (message != null) {
                try {
                    Logger3.debug(TAG, "processMessage start, topic: " + message.topic);
                    MessageProto.Message2 msg = MessageProto.Message2.parseFrom(message.payload);
                    IMessageHub.MessageListener processor = messageProcessors.get(msg.path);
                    if (processor == null) {
                        Logger3.warn(TAG, "processMessage, ignore message, IMessageProcessor not found, path:" + msg.path);
                    } else {
                        Logger3.debug(TAG, "processMessage, found messageProcessor");
                        processor.onMessageReceived2(msg.from, msg.to, msg.data);
                        Logger3.debug(TAG, "processMessage end, success");
                    }
                } catch (InvalidProtocolBufferNanoException e) {
                    Logger3.debug(TAG, "processMessage end, failed, message parse error", e);
                }
            }
        }
    }

    /**
     * Carries one inbound message from the MQTT callback to the handler thread.
     */
    static class ArrivedMessage {
        /**
         * The topic this message came from
         */
        public String topic;

        /**
         * The quality of service (QoS) of the message
         */
        public int qos;

        /**
         * The payload of the message
         */
        public byte[] payload;

        public ArrivedMessage(String topic, int qos, byte[] payload) {
            this.topic = topic;
            this.qos = qos;
            this.payload = payload;
        }
    }
}
