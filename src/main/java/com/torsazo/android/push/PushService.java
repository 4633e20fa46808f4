/*
 * Runs push handling for this device, with every piece of work serialized on one background
 * HandlerThread. That thread is fed by the message hub's "Push" topic, by forward requests and
 * acks on two peer paths, by node and BLE events, and by connectivity broadcasts. An incoming push
 * message is dropped if expired. On a phone-type hub with the forward flag set, it is stored and
 * sent to the peer until an ack with its id deletes it. Otherwise it goes to the target app's
 * listener connection and live stub, skipped if its pushId was already recorded. A
 * self-rescheduling loop syncs each PushUserRecord's register/unregister state with a remote
 * endpoint.
 */
package com.torsazo.android.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.ble.BleServiceClient;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.util.WatchInfoUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import companion.misc.AppKey;
import companion.misc.ChannelHandler;
import companion.misc.ConnectedResult;
import companion.misc.DataTargetFactory;
import companion.misc.DeviceIdProvider;
import companion.misc.DeviceInfoUploader;
import companion.misc.HttpUtils;
import companion.misc.Logger;
import companion.misc.MessageDispatcher2;
import companion.misc.MessageHubHolder;
import companion.misc.MessageProtos;
import companion.misc.MessageReceiver;
import companion.misc.MessageStore;
import companion.misc.NetworkUtils;
import companion.misc.NetworkUtils2;
import companion.misc.Node;
import companion.misc.PushIdStore;
import companion.misc.PushListenerConnection;
import companion.misc.PushMessageProtos;
import companion.misc.PushServiceBroker;
import companion.misc.PushServiceStub;
import companion.misc.PushTracker;
import companion.misc.PushUserRecord;
import companion.misc.RegisterProtos;
import companion.misc.StepCounter;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service
        implements IMessageHub.ConnectionListener,
            IMessageHub.MessageListener,
            BleServiceClient.BleListener,
            MessageReceiver.Listener,
            ConnectedResult.NodeListener {
    private static final String TAG = "PushService";
    /**
     * Message codes for MessageHandler; every event handler converts its input into one of these
     * so the work runs on the handler thread.
     */
    private static final int MSG_SUBSCRIBE = 1;
    private static final int MSG_SEND_REGISTER_UNREGISTER = 2;
    private static final int MSG_PROCESS = 3;
    private static final int MSG_SEND_FORWARD_REQ = 4;
    private static final int MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID = 5;
    private static final int MSG_RECEIVED_FORWARD_REQ_FROM_IOS = 6;
    private static final int MSG_RECEIVED_FORWARD_ACK = 7;
    /**
     * Wire paths shared with the peer device: requests carry a stored message, and acks carry only
     * its id back.
     */
    private static final String PATH_FORWARD_REQ = "/mms/push/forward_req";
    private static final String PATH_FORWARD_ACK = "/mms/push/forward_ack";
    /**
     * Static, so it outlives a single service instance; Hashtable gives per-call synchronization
     * because binder threads and the handler thread can both reach it. Weak values let a stub be
     * collected without being removed here.
     */
    private static final Map<AppKey, WeakReference<PushServiceStub>> serviceStubs =
            new Hashtable<AppKey, WeakReference<PushServiceStub>>();
    /**
     * Filled lazily by notifyPushMessage, one connection per AppKey, and reused for later messages
     * to the same app.
     */
    private static final Map<AppKey, PushListenerConnection> pushListeners =
            new Hashtable<AppKey, PushListenerConnection>();
    /**
     * Seven days in milliseconds, the window passed to PushIdStore when pruning recorded push ids.
     */
    private static final long messageExpireMillis = TimeUnit.DAYS.toMillis(7);

    private Handler handler;
    private BleServiceClient bleClient;
    /**
     * Last network availability seen by NetworkReceiver, and only touched there; it starts false,
     * so the first broadcast that finds a network counts as a reconnect.
     */
    private boolean networkConnected;
    private final NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * Built with 60 s, 5 min and 30 min; next() supplies the delay after a failed sync pass, and
     * reset() is called when the network comes back.
     */
    private final StepCounter retryPolicy = new StepCounter(
            60000,
            300000,
            1800000);

    /**
     * Hands out the shared map itself, so entries put through it are what notifyPushMessage looks
     * up.
     */
    public static Map<AppKey, WeakReference<PushServiceStub>> getServiceStubs() {
        return serviceStubs;
    }

    @Override
    public void onCreate() {
        // Static maps survive a service restart within the same process, so stale entries from an
        // earlier instance are dropped here.
        serviceStubs.clear();
        pushListeners.clear();
        // One looper thread runs all message handling, so the handle* methods never run
        // concurrently with each other and network calls stay off the main thread.
        final HandlerThread thread = new HandlerThread("PushService");
        thread.start();
        handler = new MessageHandler(thread.getLooper());

        // init forward service.
        MmsHost.messageListeners.put(PATH_FORWARD_REQ, this);
        MmsHost.messageListeners.put(PATH_FORWARD_ACK, this);

        //init message hub
        MessageHubHolder.getMessageHub().addConnectionListener(this);
        MessageHubHolder.getMessageHub().addMessageListener(this);
        // Queues a subscribe right away when the hub already reports isReconnecting, instead of
        // relying only on onConnected.
        if (MessageHubHolder.getMessageHub().isReconnecting()) {
            handler.sendEmptyMessage(MSG_SUBSCRIBE);
        }

        // Starts the register/unregister loop now; a duplicate queued by the first connectivity
        // broadcast is collapsed by removeMessages in the handler.
        if (NetworkUtils2.isNetworkAvailable(this)) {
            handler.sendEmptyMessage(MSG_SEND_REGISTER_UNREGISTER);
        }
        registerNetworkReceiver();

        //init message store
        MessageStore.getInstance(this);

        //init node listener
        MmsHost.nodeListeners.add(this);
        bleClient = new BleServiceClient(this);
        bleClient.addListener(this);

        // Seeds PushTracker with the current online, hub and BLE states, since the listeners
        // registered above only report later changes.
        if (NetworkUtils.isOnline(this)) {
            PushTracker.getInstance().onOnline();
        }
        if (MessageHubHolder.getMessageHub().isReconnecting()) {
            PushTracker.getInstance().onLongConnConnect();
        }
        if (bleClient.isCompanionConnected()) {
            PushTracker.getInstance().onBtConnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new broker is built for every bind; it gets this service as its context.
        return new PushServiceBroker(this).asBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Event sources are detached before the looper quits; Looper.quit() discards anything
        // still queued, including delayed retries and subscribes.
        bleClient.removeListener(this);
        bleClient.close();

        MmsHost.nodeListeners.remove(this);

        unregisterNetworkReceiver();

        MessageHubHolder.getMessageHub().removeConnectionListener(this);
        MessageHubHolder.getMessageHub().removeMessageListener(this);

        MmsHost.messageListeners.remove(PATH_FORWARD_REQ);
        MmsHost.messageListeners.remove(PATH_FORWARD_ACK);

        handler.getLooper().quit();
        DeviceInfoUploader.getInstance().stop();
        // Clears the static maps so no listener connection or stub outlives this instance.
        serviceStubs.clear();
        pushListeners.clear();
    }

    @Override
    public void onConnected() {
        Logger.i(TAG, "onConnectSuccess");
        // Subscribing is deferred to the handler thread, where it retries every 10 s until it
        // succeeds.
        handler.sendEmptyMessage(MSG_SUBSCRIBE);
        PushTracker.getInstance().onLongConnConnect();
    }

    @Override
    public void onDisconnected() {
        Logger.i(TAG, "onConnectFail");
    }

    @Override
    public void onConnectionLost() {
        Logger.i(TAG, "onConnectLost");
        PushTracker.getInstance().onLongConnDisconnect();
    }

    @Override
    public String getTopic() {
        // The hub routes messages on this topic to onMessageReceived2.
        return "Push";
    }

    @Override
    public void onMessageReceived2(String msgTopic, String id, byte[] payload) {
        PushMessageProtos.PushMessage message;
        try {
            message = PushMessageProtos.PushMessage.parseFrom(payload);
            Logger.i(TAG, "onProcess, send MSG_PROCESS message, message" + message);
            handler.obtainMessage(MSG_PROCESS, message).sendToTarget();
        } catch (InvalidProtocolBufferNanoException e) {
            Logger.i(TAG, "onProcess, invalid protocol", e);
        }
    }

    @Override
    public void onMessageReceived(MessageEventHolder message) {
        String path = message.getPath();
        byte[] data = message.getPayload();
        // Both paths carry a serialized Message2; requests arriving here are handled as coming
        // from an Android peer.
        if (PATH_FORWARD_REQ.equals(path)) {
            try {
                MessageProtos.Message2 message2 = MessageProtos.Message2.parseFrom(data);
                handler.obtainMessage(MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID, message2).sendToTarget();
                Logger.i(TAG, "onMessageReceived, path:" + path + " message:" + message2);
            } catch (InvalidProtocolBufferNanoException e) {
                Logger.i(TAG, "onMessageReceived, path:" + path + " parse error", e);
            }
        } else if (PATH_FORWARD_ACK.equals(path)) {
            try {
                MessageProtos.Message2 message2 = MessageProtos.Message2.parseFrom(data);
                handler.obtainMessage(MSG_RECEIVED_FORWARD_ACK, message2).sendToTarget();
                Logger.i(TAG, "onMessageReceived, path:" + path + " message:" + message2);
            } catch (InvalidProtocolBufferNanoException e) {
                Logger.i(TAG, "onMessageReceived, path:" + path + " parse error", e);
            }
        } else {
            Logger.e(TAG, "onMessageReceived, unknown path:" + path);
        }
    }

    @Override
    public void onInitialStatus(boolean connected, boolean nearby) {
    }

    @Override
    public void onCompanionConnected() {
        PushTracker.getInstance().onBtConnect();
    }

    @Override
    public void onCompanionDisconnected() {
        PushTracker.getInstance().onBtDisconnect();
    }

    @Override
    public void onMessageReceived(String path, byte[] payload) {
        if (PATH_FORWARD_REQ.equals(path)) {
            handler.obtainMessage(MSG_RECEIVED_FORWARD_REQ_FROM_IOS, payload).sendToTarget();
            Logger.i(TAG, "onMessageReceived, path:" + path + " payload length: " + payload.length);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        // A nearby peer coming back triggers a resend of every stored, unacked forward message.
        if (node.isNearby()) {
            PushTracker.getInstance().onBtConnect();
            handler.sendEmptyMessage(MSG_SEND_FORWARD_REQ);
            Logger.i(TAG, "onPeerConnected, send MSG_SEND_FORWARD_REQ message,"
                    + " node:" + node.getDisplayName());
        } else {
            Logger.i(TAG, "onPeerConnected, do nothing, node:" + node.getDisplayName());
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        Logger.i(TAG, "onPeerDisconnected,"
                + " node:" + node.getDisplayName());
        if (node.isNearby()) {
            PushTracker.getInstance().onBtDisconnect();
        }
    }

    /**
     * Walks every stored user by state. REGISTER_OFFLINE posts a register request and becomes
     * REGISTER_ONLINE on statusCode 0. UNREGISTER_OFFLINE posts an unregister and deletes the
     * record on success. UNREGISTER_ONLINE is deleted locally without a request, and other states
     * are left alone. A finished pass reschedules itself, but the early returns below end the loop
     * or shortcut it.
     */
    private void sendRegisterUnregister() {
        if (!NetworkUtils2.isNetworkAvailable(this)) {
            Logger.i(TAG, "skip register_unregister request, network unavailable");
            return;
        }

        // Returns without sending or rescheduling when isCTATestVersion() is true.
        if (WatchInfoUtils.isCTATestVersion()) {
            return;
        }

        Logger.i(TAG, "register_unregister start");
        PushUserManager userManager = PushUserManager.getInstance(this);
        List<PushUserRecord> users = userManager.findAll();
        Logger.i(TAG, "register_unregister, userCount:" + users.size());

        // One flag for the whole pass: a failure for any user makes the next pass use the backoff
        // delay.
        boolean shouldRetry = false;
        for (PushUserRecord user : users) {
            Logger.i(TAG, "register_unregister, user:" + user);
            if (user.getState() == PushUserManager.State.REGISTER_OFFLINE) {
                Logger.i(TAG, "register_unregister, register start, user:" + user);
                RegisterProtos.RegisterRequest request;
                try {
                    request = buildRegisterRequest(user.getPackageName(), user.getUserName());
                } catch (DeviceIdException e) {
                    Logger.e(TAG, "register_unregister, register failed, no id, user:" + user, e);
                    handler.sendEmptyMessageDelayed(MSG_SEND_REGISTER_UNREGISTER, 60 * 1000);
                    return;
                }
                Logger.i(TAG, "register_unregister, register, message:" + request);

                // The body is the serialized protobuf, and the reply is read as JSON; a null
                // result means the request itself failed.
                final JSONObject result = HttpUtils
                        .postRequest("https://device-info-collector.example/nickname_info",
                                RegisterProtos.RegisterRequest.toByteArray(request));
                if (result == null) {
                    Logger.i(TAG, "register_unregister, register failed, request failed, user:"
                            + user);
                    shouldRetry = true;
                } else {
                    try {
                        // Only statusCode 0 counts as success; any other code, or a reply without
                        // the field (JSONException), marks the pass for retry.
                        int statusCode = result.getInt("statusCode");
                        if (statusCode == 0) {
                            user.setState(PushUserManager.State.REGISTER_ONLINE);
                            // Persists the new state so later passes skip this user.
                            userManager.updateUser(user);
                            Logger.i(TAG, "register_unregister,"
                                    + " register success, user:" + user
                                    + ", message:" + request);
                        } else {
                            Logger.i(TAG, "register_unregister, register failed,"
                                    + " result:" + result);
                            shouldRetry = true;
                        }
                    } catch (JSONException e) {
                        Logger.i(TAG, "register_unregister, register failed,"
                                + " no statusCode field, user:" + user.toString());
                        shouldRetry = true;
                    }
                }
            } else if (user.getState() == PushUserManager.State.UNREGISTER_OFFLINE) {
                Logger.i(TAG, "register_unregister, unregister start, user:" + user);

                RegisterProtos.RegisterRequest request;
                try {
                    request = buildUnregisterRequest(user.getPackageName());
                } catch (DeviceIdException e) {
                    Logger.i(TAG, "register_unregister, unregister failed, no id, user:" + user);
                    handler.sendEmptyMessageDelayed(MSG_SEND_REGISTER_UNREGISTER, 60 * 1000);
                    return;
                }

                JSONObject result = HttpUtils.postRequest("https://"
                        + "device-info-collector.example/nickname_info",
                        RegisterProtos.RegisterRequest.toByteArray(request));
                if (result == null) {
                    Logger.i(TAG, "register_unregister,"
                            + " unregister failed, no result, user:" + user);
                    shouldRetry = true;
                } else {
                    try {
                        int statusCode = result.getInt("statusCode");
                        if (statusCode == 0) {
                            Logger.i(TAG, "register_unregister,"
                                    + " unregister success, user:" + user + " message:" + request);
                            // Success removes the record by package name, so a package has nothing
                            // left to sync.
                            userManager.deleteByPackageName(user.getPackageName());
                        } else {
                            Logger.i(TAG, "register_unregister,"
                                    + " unregister failed, result:" + result);
                            shouldRetry = true;
                        }
                    } catch (JSONException e) {
                        Logger.i(TAG, "register_unregister,"
                                + " unregister failed, result:" + result);
                        shouldRetry = true;
                    }
                }
            } else if (user.getState() == PushUserManager.State.UNREGISTER_ONLINE) {
                Logger.i(TAG, "register_unregister, delete user:" + user);
                userManager.deleteByPackageName(user.getPackageName());
            }
        }

        // For example, any failed user delays the next pass by retryPolicy.next(), built from 60
        // s, 5 min and 30 min; a clean pass waits a flat 60000 ms.
        if (shouldRetry) {
            handler.sendEmptyMessageDelayed(MSG_SEND_REGISTER_UNREGISTER,
                    retryPolicy.next());
        } else {
            handler.sendEmptyMessageDelayed(MSG_SEND_REGISTER_UNREGISTER,
                    60 * 1000);
        }
    }

    /**
     * Action 0 marks a register request (buildUnregisterRequest uses 1). A null or empty device id
     * throws instead of sending a request without one.
     */
    private RegisterProtos.RegisterRequest buildRegisterRequest(final String packageName,
            final String userName) throws DeviceIdException {
        RegisterProtos.RegisterRequest request = new RegisterProtos.RegisterRequest();
        final String id = getPushDeviceId();
        if (TextUtils.isEmpty(id)) {
            throw new DeviceIdException();
        }
        request.deviceId = id;
        request.action = 0;
        request.packageName = packageName;
        request.userName = userName;
        return request;
    }

    private String getPushDeviceId() {
        // Watches of either platform use the shared wear id and an Android phone uses
        // DeviceIdProvider; UNKNOWN leaves id null, which the builders reject.
        PushApi.DeviceType deviceType = PushServiceStub.getDeviceType(this);
        String id = null;
        switch (deviceType) {
            case WATCH_ANDROID:
            case WATCH_IOS:
                id = SharedWearInfoHelper.getWearDeviceId(this);
                break;
            case PHONE_ANDROID:
                id = DeviceIdProvider.getDeviceIdentifier(this);
                break;
            default:
                break;
        }
        return id;
    }

    private RegisterProtos.RegisterRequest buildUnregisterRequest(final String packageName)
            throws DeviceIdException {
        RegisterProtos.RegisterRequest request = new RegisterProtos.RegisterRequest();
        final String id = getPushDeviceId();
        if (TextUtils.isEmpty(id)) {
            throw new DeviceIdException();
        }
        request.deviceId = id;
        request.action = 1;
        request.packageName = packageName;
        return request;
    }

    private void processPushMessage(final PushMessageProtos.PushMessage message) {
        if (message == null) {
            return;
        }
        Logger.i(TAG, "process start, message:" + message);
        // The tracker sees every non-null message, including ones dropped as expired just below.
        PushTracker.getInstance().onPushMessage(message);
        // expireTime is compared with epoch milliseconds, and 0 or less means no expiry; for
        // example, an expireTime of 1000 is always in the past and the message is dropped.
        if (message.expireTime > 0 && message.expireTime < System.currentTimeMillis()) {
            Logger.i(TAG, "process end, message expires:" + message);
            return;
        }
        // On a phone-type hub a message flagged for forwarding is handed to the peer and not
        // notified on this device.
        if (IMessageHub.DeviceType.PHONE == MessageHubHolder.getMessageHub().getDeviceType() &&
                message.forward) {
            // Stored before any send, so the message survives until the peer's ack deletes it,
            // even when no channel is up now.
            MessageStore.getInstance(this).saveMessage(
                    PushMessageProtos.PushMessage.toByteArray(message));

            // When this check fails, the stored message waits until onPeerConnected queues
            // MSG_SEND_FORWARD_REQ.
            if (ChannelHandler.getInstance().isConnected() &&
                    !ChannelHandler.getInstance().isCsConnected()) {
                sendForwardMessages();
                Logger.i(TAG, "process end, forward, ChannelManager.isConnected:true");
            } else {
                Logger.i(TAG, "process end, no forward,"
                        + " ChannelManager.isConnected:false");
            }

        } else {
            notifyPushMessage(message);
            Logger.i(TAG, "process　end, success, message:" + message);
        }
    }

    /**
     * Resends every stored message each time it runs, not only new ones, so a message can reach
     * the peer more than once until acked; the receiving side's pushId check in notifyPushMessage
     * skips repeats.
     */
    private void sendForwardMessages() {
        Logger.i(TAG, "sendForwardMessages start");
        if (!ChannelHandler.getInstance().isConnected()) {
            Logger.i(TAG, "sendForwardMessages end, failed, isConnected:false");
            return;
        }

        List<MessageStore.StoredMessage> storedMessages =
                MessageStore.getInstance(this).loadMessages();
        if (storedMessages == null || storedMessages.size() == 0) {
            Logger.i(TAG, "sendForwardMessages end, success, size:0");
            return;
        }

        AppKey appKey;
        try {
            // The AppKey is built for this service's own package, so forwards go to the same
            // package on the peer.
            appKey = DataTargetFactory.createAppKey(this, getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "sendForwardMessages end,"
                    + " failed, package not found:" + getPackageName(), e);
            return;
        }

        if (appKey == null) {
            Logger.w(TAG, "sendForwardMessages end, failed,appKey=null");
            return;
        }

        for (MessageStore.StoredMessage storedMessage : storedMessages) {
            MessageProtos.Message2 message = new MessageProtos.Message2();
            // The stored id travels with the data so the peer's ack can name the row to delete.
            message.id = storedMessage.id;
            message.data = storedMessage.data;
            MessageDispatcher2.getInstance().send(appKey,
                    "",
                    PATH_FORWARD_REQ,
                    MessageProtos.Message2.toByteArray(message));
            Logger.i(TAG, "sendForwardMessages, forward message:" + storedMessage);
        }
        Logger.i(TAG, "sendForwardMessages end, success");
    }

    /**
     * Resolves the target app, checks the user if one is named, skips a pushId already seen,
     * delivers to the listener connection and any live stub, then records the pushId. Each failing
     * check ends the call before delivery and before recording.
     */
    private void notifyPushMessage(final PushMessageProtos.PushMessage message) {
        if (message == null) {
            return;
        }

        Logger.i(TAG, "notify start, message:" + message);
        AppKey appKey;
        try {
            // A package not installed here cannot be resolved, so the message is dropped.
            appKey = DataTargetFactory.createAppKey(this, message.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "notify end,"
                    + " failed, package not found:" + message.packageName, e);
            return;
        }

        // When the message names a user, that package must have a record with the same user name;
        // an empty userName skips the check.
        if (!TextUtils.isEmpty(message.userName)) {
            Logger.i(TAG, "notify, check user, target:" + message.userName);
            PushUserRecord user =
                    PushUserManager.getInstance(this).findByPackageName(message.packageName);
            if (user == null) {
                Logger.i(TAG, "notify end,"
                        + " failed, package not register user, package:" + message.packageName);
                return;
            }

            if (!TextUtils.equals(user.getUserName(), message.userName)) {
                Logger.i(TAG, "notify end, failed,"
                        + " user changed, currentUser:" + user.getUserName()
                        + " target:" + message.userName);
                return;
            }
        } else {
            Logger.i(TAG, "notify, user is empty");
        }

        // Duplicate filter: forwarded copies and resends of an already-notified pushId stop here.
        if (PushIdStore.getInstance(this).containsPushId(message.pushId)) {
            Logger.i(TAG, "notify end, skip, message with the same id has been notified");
            return;
        }

        PushListenerConnection pushListener = pushListeners.get(appKey);
        if (pushListener == null) {
            // The connection is bound to the handler thread's looper, and the map keeps it for
            // later messages to the same AppKey.
            pushListener = new PushListenerConnection(PushService.this, appKey, handler.getLooper());
            pushListeners.put(appKey, pushListener);
        }
        pushListener.pushMessage(message.content);
        Logger.i(TAG, "notify, to PushListenerService success, message:" + message);

        WeakReference<PushServiceStub> serviceStubReference = serviceStubs.get(appKey);
        if (serviceStubReference != null) {
            // The weak reference may already be cleared, in which case only the listener
            // connection gets the message.
            PushServiceStub serviceStub = serviceStubReference.get();
            if (serviceStub != null) {
                Logger.i(TAG, "notify, to PushServiceStub success, message:" + message);
                serviceStub.deliver(message.content);
            }
        }

        // Recorded only after delivery; the prune call passes the 7-day window.
        PushIdStore.getInstance(this).recordPushId(message.pushId);
        PushIdStore.getInstance(this).deleteOlderThan(messageExpireMillis);

        Logger.i(TAG, "notify end, success,  message:" + message);
    }

    /**
     * Parses the forwarded push message, sends an ack with the same id, then processes it. A parse
     * failure or a package not installed here sends no ack, so the sender keeps the message stored
     * and resends it.
     */
    private void handleForwardRequest(MessageProtos.Message2 message) {
        try {
            Logger.i(TAG, "onReceivedForwardReqFromAndroid start, message:" + message);
            PushMessageProtos.PushMessage pushMessage =
                    PushMessageProtos.PushMessage.parseFrom(message.data);
            MessageProtos.Message2 ack = new MessageProtos.Message2();
            ack.id = message.id;
            AppKey appKey;
            try {
                appKey = DataTargetFactory.createAppKey(this, pushMessage.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.i(TAG, "onReceivedForwardReqFromAndroid,"
                        + " package not found:" + pushMessage.packageName);
                return;
            }

            Logger.i(TAG, "onReceivedForwardReqFromAndroid, send ack start, message" + ack);
            // The ack is sent before processing, so the sender deletes its copy even if processing
            // then drops the message as expired or duplicate.
            MessageDispatcher2.getInstance().send(appKey,
                    "",
                    PATH_FORWARD_ACK,
                    MessageProtos.Message2.toByteArray(ack));
            Logger.i(TAG, "onReceivedForwardReqFromAndroid, send ack end, message" + ack);

            processPushMessage(pushMessage);
            Logger.i(TAG, "onReceivedForwardReqFromAndroid end, success, message:" + message);
        } catch (InvalidProtocolBufferNanoException e) {
            Logger.i(TAG, "onReceivedForwardReqFromAndroid, parse error", e);
        }
    }

    /**
     * The payload here is Base64 text around a serialized PushMessage, and no ack is sent back on
     * this path. Bad Base64 raises IllegalArgumentException, which the generic catch logs.
     */
    private void handleIosForwardRequest(byte[] payload) {
        try {
            Logger.i(TAG, "onReceivedForwardReqFromIOS start");
            PushMessageProtos.PushMessage pushMessage =
                    PushMessageProtos.PushMessage.parseFrom(Base64.decode(payload, Base64.DEFAULT));
            processPushMessage(pushMessage);
            Logger.i(TAG, "onReceivedForwardReqFromIOS end");
        } catch (InvalidProtocolBufferNanoException e) {
            Logger.i(TAG, "onReceivedForwardReqFromIOS, parse error", e);
        } catch (Exception e) {
            Logger.i(TAG, "onReceivedForwardReqFromIOS, failed", e);
        }

    }

    private void handleForwardAck(MessageProtos.Message2 ack) {
        Logger.i(TAG, "onReceivedForwardAck, message:" + ack);

        int id = ack.id;
        // The ack's id names the row that sendForwardMessages stored and sent, and deleting it
        // stops further resends.
        MessageStore.getInstance(this).deleteMessage(id);

        Logger.i(TAG, "onReceivedForwardAck, delete message in db, id:" + id);
    }

    private void registerNetworkReceiver() {
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterNetworkReceiver in onDestroy.
        registerReceiver(networkReceiver, networkFilter);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    /**
     * Runs on the main thread; it only posts work to the handler, and networkConnected is read and
     * written nowhere else.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils2.isNetworkAvailable(context)) {
                // Only a transition from unavailable to available resets the backoff and starts an
                // immediate sync pass; repeated broadcasts while connected do nothing here.
                if (!networkConnected) {
                    retryPolicy.reset();
                    handler.sendEmptyMessage(MSG_SEND_REGISTER_UNREGISTER);
                    Logger.i(TAG, "network state change, from isConnected:false to isConnected:true"
                            +", send REGISTER_UNREGISTER message");
                }
                networkConnected = true;
            } else {
                networkConnected = false;
            }

            // Online state for the tracker is checked separately from availability, through
            // NetworkUtils rather than NetworkUtils2.
            if (NetworkUtils.isOnline(context)) {
                PushTracker.getInstance().onOnline();
            } else {
                PushTracker.getInstance().onOffline();
            }
        }
    }

    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SUBSCRIBE:
                    Logger.i(TAG, "handle msg, MSG_SUBSCRIBE");
                    // Drops any other queued subscribe, such as a pending 10 s retry, so one
                    // request is handled at a time.
                    removeMessages(MSG_SUBSCRIBE);
                    Logger.i(TAG, "subscribe start, id: "
                            + MessageHubHolder.getMessageHub().getClientId());
                    // While the hub does not report isReconnecting, no retry is scheduled; the
                    // next onConnected queues a subscribe again.
                    if (!MessageHubHolder.getMessageHub().isReconnecting()) {
                        Logger.i(TAG, "subscribe end, failed, isConnected: false");
                        return;
                    }

                    // The hub's client id is used as the subscription name, with at-least-once
                    // delivery.
                    if (MessageHubHolder.getMessageHub().subscribe(
                            MessageHubHolder.getMessageHub().getClientId(),
                            IMessageHub.QualityOfService.AT_LEAST_ONCE)) {
                        Logger.i(TAG, "subscribe end, success");
                    } else {
                        Logger.i(TAG, "subscribe end, failed, retry after 10000ms");
                        sendEmptyMessageDelayed(MSG_SUBSCRIBE, 10000);
                    }
                    break;
                case MSG_SEND_REGISTER_UNREGISTER:
                    Logger.i(TAG, "handle msg, MSG_SEND_REGISTER_UNREGISTER");
                    // Collapses duplicate sync requests from onCreate, the network receiver and
                    // the delayed reschedules into one pass.
                    removeMessages(MSG_SEND_REGISTER_UNREGISTER);
                    Logger.i(TAG, "send_register_unregister start");
                    // With no network the loop stops until NetworkReceiver sees a reconnect and
                    // queues it again.
                    if (!NetworkUtils2.isNetworkAvailable(PushService.this)) {
                        Logger.i(TAG, "send_register_unregister end,"
                                + " failed, network unavailable");
                        return;
                    }
                    sendRegisterUnregister();
                    Logger.i(TAG, "send_register_unregister end, success");
                    break;
                case MSG_PROCESS:
                    Logger.i(TAG, "handle msg, MSG_PROCESS");
                    PushMessageProtos.PushMessage pushMessage =
                            (PushMessageProtos.PushMessage) msg.obj;
                    processPushMessage(pushMessage);
                    break;
                case MSG_SEND_FORWARD_REQ:
                    Logger.i(TAG, "handle msg, MSG_SEND_FORWARD_REQ");
                    sendForwardMessages();
                    break;
                case MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID:
                    Logger.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID");
                    MessageProtos.Message2 message = (MessageProtos.Message2) msg.obj;
                    handleForwardRequest(message);
                    break;
                case MSG_RECEIVED_FORWARD_REQ_FROM_IOS:
                    Logger.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_REQ_FROM_IOS");
                    byte[] data = (byte[]) msg.obj;
                    handleIosForwardRequest(data);
                    break;
                case MSG_RECEIVED_FORWARD_ACK:
                    Logger.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_ACK");
                    // Reuses the message variable declared in an earlier case, since all switch
                    // cases share one scope.
                    message = (MessageProtos.Message2) msg.obj;
                    handleForwardAck(message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Thrown by the request builders when getPushDeviceId gives a null or empty id;
     * sendRegisterUnregister catches it and retries in 60 s.
     */
    class DeviceIdException extends Exception {
        private DeviceIdException() {
        }
    }
}
