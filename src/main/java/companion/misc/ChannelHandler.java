/*
 * Keeps one link to a paired peer device over two transports, a Bluetooth channel and a
 * message-hub cloud channel, and tells node listeners and client packages when the peer comes and
 * goes. Enable switches, configuration changes and channel state callbacks post messages to a
 * single HandlerThread, where MessageHandler runs start, stop, restart and peer events one at a
 * time while holding the ChannelHandler monitor. Bluetooth is preferred: getActiveChannel picks it
 * whenever it is ready, and a Bluetooth connection stops the cloud channel. Connection errors
 * clear the peer state and schedule rechecks after a delay from a backoff clock, which is reset by
 * success, by enabling a transport and by the Bluetooth-on and network-up broadcasts. Several
 * public methods do nothing until init has run, and destroy quits the thread and stops both
 * channels.
 */
package companion.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.Channel;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.NodeHolder;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.info.SharedWearInfoHelper;

import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

public class ChannelHandler implements ChannelCallbacks {

    private static final String TAG = "ChannelHandler";
    /**
     * Message codes for the handler thread: CHECK, START and STOP carry a ChannelType in obj,
     * RESTART carries nothing, and the peer messages carry the Channel the event came from.
     */
    private static final int MSG_CHECK = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RESTART = 4;
    private static final int MSG_PEER_CONNECTED = 5;
    private static final int MSG_PEER_DISCONNECTED = 6;
    private static final int MSG_PEER_CONNECT_ERROR = 7;
    private static final int MSG_NOTIFY_PEER_CONNECTED = 8;
    private static final int MSG_NOTIFY_PEER_DISCONNECTED = 9;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ChannelHandler instance;
    private WearableService wearableService;
    private String deviceId;
    private ChannelConfig channelConfig;
    /**
     * Supplies retry delays through nextDelayMs in onConnectError; reset restarts its sequence
     * whenever a link comes up or a transport is turned on again.
     */
    private BackoffClock retryClock = new BackoffClock(1,6);
    /**
     * Set only after doInit has run, so the guarded public methods stay no-ops during setup and
     * after destroy.
     */
    private boolean initialized;
    private BluetoothChannel btChannel;
    /**
     * Last connectivity seen by networkStateReceiver; it starts false, so the first connected
     * broadcast counts as a change and triggers a cloud check.
     */
    private boolean networkConnected;
    /**
     * Which channel the peer notifications treat as the link; it can differ from getActiveChannel,
     * which only asks the channels whether they are ready. This field and peerConnected are set
     * together in updateConnectedChannel and cleared together in onPeerDisconnected and destroy.
     */
    private Channel connectedChannel;
    private boolean peerConnected;
    private MessageHubChannel csChannel;
    /**
     * Receivers of incoming data; init resets it to just MessageReader, and onData hands every
     * payload to each entry.
     */
    private final List<Channel.ReadListener> channelListeners = new Vector<>();

    /**
     * Restarts the Bluetooth attempt when the adapter turns on; startBt registers it only when it
     * finds the adapter off.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra, which never equals STATE_ON, so such a broadcast is
            // ignored.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            ChannelLog.info(TAG,"onReceive, BT state changed, new:"+state);
            if (state == BluetoothAdapter.STATE_ON && channelConfig.isBtEnabled()) {
                // Reset first so later retries start from the first delay again instead of delays
                // built up while the adapter was off.
                retryClock.reset();
                checkBluetooth();
            }
        }
    };

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change from disconnected to connected starts a check; repeated connected
            // broadcasts only keep the flag true.
            if (NetworkChecker.isNetworkConnected(context)) {
                if (!networkConnected && channelConfig.isCsEnabled()) {
                    ChannelLog.info(TAG,"network change, from isConnected:false to isConnected:true, reset Clock and checkCS");
                    retryClock.reset();
                    checkCloudSync();
                }
                networkConnected = true;
            } else {
                networkConnected = false;
            }
        }
    };
    /**
     * Created in init on its own HandlerThread; every message posted here is handled in order
     * under the ChannelHandler monitor.
     */
    private Handler handler;

    private ChannelHandler() {
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The unsynchronized first test avoids taking the class lock once the instance exists; the
     * second test inside the lock stops two threads from both creating one.
     */
    public static ChannelHandler getInstance() {
        if (instance == null) {
            synchronized (ChannelHandler.class) {
                if (instance == null) {
                    instance = new ChannelHandler();
                }
            }
        }
        return instance;
    }

    /**
     * A second call returns at once, even with a different service, until destroy clears
     * initialized.
     */
    public void init(WearableService service) {
        if (initialized) {
            ChannelLog.info(TAG, "init, skip, mIsInited:" + true);
            return;
        }
        ChannelLog.info(TAG, "init start");
        retryClock.reset();
        wearableService = service;
        channelConfig = new ChannelConfig(service);

        // Rebuilt here because the singleton outlives destroy and may be initialized again, which
        // would otherwise add MessageReader twice.
        channelListeners.clear();
        channelListeners.add(MessageReader.getInstance());

        // The handler must exist before doInit, because doInit's checks post MSG_START or MSG_STOP
        // to it.
        HandlerThread thread = new HandlerThread("ChannelHandler");
        thread.start();
        handler = new MessageHandler(thread.getLooper());

        doInit();
        // Set last, so public calls made on other threads while doInit runs still take their
        // uninitialized branch.
        initialized = true;
        ChannelLog.info(TAG, "init end");
    }

    /**
     * Runs the role's start-up steps, records the local node id and queues a start or stop for
     * each transport; restart calls it again after both channels are stopped.
     */
    private void doInit() {
        ChannelLog.info(TAG, "doInit start");
        // Roles: 5001 wear, 5002 mobile, 5003 mock, 5004 ios
        switch (channelConfig.getRole()) {
            case 5001:
                ChannelLog.info(TAG, "doInit, role: wear");
                MmsTracker.getInstance().start(wearableService);
                // Only the wear role starts the service's wear components, and only when a service
                // was passed in.
                if (wearableService != null) {
                    wearableService.startWearComponents();
                }
                break;
            case 5002:
                ChannelLog.info(TAG, "doInit, role: mobile");
                MmsTracker.getInstance().start(wearableService);
                break;
            case 5003:
                ChannelLog.info(TAG, "doInit, role: mock");
                break;
            case 5004:
                MmsTracker.getInstance().start(wearableService);
                ChannelLog.info(TAG, "doInit, role: ios");
                break;
            default:
                ChannelLog.warn(TAG, "doInit, error role: " + channelConfig.getRole());
                break;
        }
        // The call fills the deviceId field, which the next line reads; the local node id is left
        // unchanged when it comes back empty.
        getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            NodeService.getInstance().setLocalNodeId(deviceId);
        }
        ChannelLog.info(TAG, "doInit, address:" + channelConfig.getAddress());
        // Both transports are rechecked from the first backoff delay.
        retryClock.reset();
        ChannelLog.info(TAG, "doInit, checkBT");
        checkBluetooth();
        ChannelLog.info(TAG, "doInit, checkCS");
        checkCloudSync();
        ChannelLog.info(TAG, "doInit end");
    }

    /**
     * Only queues MSG_START or MSG_STOP for Bluetooth; startBt or stopBt runs later on the handler
     * thread, and startBt tests the enable flag again.
     */
    private void checkBluetooth() {
        if (channelConfig.isBtEnabled()) {
            ChannelLog.info(TAG, "checkBT, send MSG_START msg, isBTEnabled: true");
            handler.sendMessage(handler.obtainMessage(MSG_START, ChannelType.BT));
            return;
        }
        ChannelLog.info(TAG, "checkBT, send MSG_STOP msg, isBTEnabled: false");
        handler.sendMessage(handler.obtainMessage(MSG_STOP, ChannelType.BT));
    }

    /**
     * Same as checkBluetooth for the cloud channel; it is also called from the network receiver
     * and from onStateChanged, so it may run off the handler thread, which is fine because it only
     * posts.
     */
    private void checkCloudSync() {
        if (channelConfig.isCsEnabled()) {
            ChannelLog.info(TAG, "checkCS, send MSG_START msg, isCSEnabled: true");
            handler.sendMessage(handler.obtainMessage(MSG_START, ChannelType.CS));
            return;
        }
        ChannelLog.info(TAG, "checkCS, send MSG_STOP msg, isCSEnabled: false");
        handler.sendMessage(handler.obtainMessage(MSG_STOP, ChannelType.CS));
    }

    /**
     * Creates the Bluetooth channel for the role and subscribes this object to its data and state
     * callbacks; an existing channel is kept, so repeated starts reuse it until stopBt clears the
     * field.
     */
    private void initBtChannel() {
        ChannelLog.info(TAG, "initBTChannel start");
        if (!channelConfig.isBtEnabled()) {
            ChannelLog.info(TAG, "initBTChannel end, failed, isBTEnabled: false");
            return;
        }
        if (btChannel != null) {
            ChannelLog.info(TAG, "initBTChannel end, success, mBTChannel is not null");
            return;
        }
        // Each role gets its own Bluetooth channel class; the wear and ios channels are built with
        // the service.
        switch (channelConfig.getRole()) {
            case 5001:
                btChannel = new WearBluetoothChannel(wearableService);
                btChannel.addReadListener(this);
                btChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initBTChannel end, success, role: wear");
                return;
            case 5002:
                // A phone-side channel needs a peer address to connect to, so none is created
                // without one and startBt then gives up.
                if (TextUtils.isEmpty(channelConfig.getAddress())) {
                    ChannelLog.info(TAG, "initBTChannel end, failed, role: mobile but address is empty");
                    return;
                }
                btChannel = new PhoneBluetoothChannel();
                btChannel.addReadListener(this);
                btChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initBTChannel end, success, role: mobile");
                return;
            case 5003:
                btChannel = new MockChannel();
                btChannel.addReadListener(this);
                btChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initBTChannel end, success, role: mock");
                return;
            case 5004:
                btChannel = new IosBluetoothChannel(wearableService);
                btChannel.addReadListener(this);
                btChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initBTChannel end, success, role: ios");
                return;
            default:
                ChannelLog.error(TAG, "initBTChannel end, failed, error role: " + channelConfig.getRole());
                return;
        }
    }

    /**
     * Creates the cloud channel only when a peer node id is known for the configured address; only
     * roles 5001 and 5002 get one, as a watch or a phone on the message hub.
     */
    private void initCsChannel() {
        ChannelLog.info(TAG, "initCSChannel start");
        if (!channelConfig.isCsEnabled()) {
            ChannelLog.info(TAG, "initCSChannel end, failed, isCSEnabled: false");
            return;
        }
        if (csChannel != null) {
            ChannelLog.info(TAG, "initCSChannel end, success, mCSChannel is not null");
            return;
        }
        // Example: if NodeService has no id for the address yet, csChannel stays null and startCs
        // logs a failure and returns.
        String peerNodeId = NodeService.getInstance().getNodeId(channelConfig.getAddress());
        if (TextUtils.isEmpty(peerNodeId)) {
            ChannelLog.info(TAG, "initCSChannel end, failed, peerNodeId is empty");
            return;
        }
        switch (channelConfig.getRole()) {
            case 5001:
                csChannel = new MessageHubChannel(wearableService, IMessageHub.DeviceType.WATCH, peerNodeId);
                csChannel.addReadListener(this);
                csChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initCSChannel end, success, role : wear");
                return;
            case 5002:
                csChannel = new MessageHubChannel(wearableService, IMessageHub.DeviceType.PHONE, peerNodeId);
                csChannel.addReadListener(this);
                csChannel.addStateChangeListener(this);
                ChannelLog.info(TAG, "initCSChannel end, success, role : mobile");
                return;
            default:
                ChannelLog.info(TAG, "initCSChannel end, failed, error role: " + channelConfig.getRole());
                return;
        }
    }

    /**
     * Registers btStateReceiver so Bluetooth is retried when the adapter turns on; mock role 5003
     * and unknown roles get no receiver.
     */
    private void registerBtReceiver() {
        ChannelLog.info(TAG, "registerBluetoothReceiver start");
        if (!channelConfig.isBtEnabled()) {
            ChannelLog.info(TAG, "registerBluetoothReceiver end, failed, isBTEnabled: false");
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        switch (channelConfig.getRole()) {
            case 5001:
            case 5002:
            case 5004:
                wearableService.registerReceiver(btStateReceiver, filter);
                ChannelLog.info(TAG, "registerBluetoothReceiver end, success, role: " + channelConfig.getRole());
                return;
            default:
                ChannelLog.warn(TAG, "registerBluetoothReceiver end, failed, error role: " + channelConfig.getRole());
                return;
        }
    }

    /**
     * Unregistering a receiver that was never registered throws on Android, so the exception is
     * swallowed; stopBt calls this whether or not startBt registered it.
     */
    private void unregisterBtReceiver() {
        try {
            wearableService.unregisterReceiver(btStateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Waits for connectivity only when cloud sync is on and the peer's node id is known, since
     * without the id initCsChannel would not build a channel anyway.
     */
    private void registerNetworkReceiver() {
        ChannelLog.info(TAG, "registerNetworkReceiver start");
        if (!channelConfig.isCsEnabled()) {
            ChannelLog.info(TAG, "registerNetworkReceiver end, failed, isCSEnabled: false");
            return;
        }
        if (TextUtils.isEmpty(NodeService.getInstance().getNodeId(channelConfig.getAddress()))) {
            ChannelLog.info(TAG, "registerNetworkReceiver end, failed, peerNodeId is empty");
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        switch (channelConfig.getRole()) {
            case 5001:
            case 5002:
                wearableService.registerReceiver(networkStateReceiver, filter);
                ChannelLog.info(TAG, "registerNetworkReceiver end, success, role: " + channelConfig.getRole());
                return;
            default:
                ChannelLog.info(TAG, "registerNetworkReceiver end, failed, error role: " + channelConfig.getRole());
                return;
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            wearableService.unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Sends over whichever channel getActiveChannel picks, Bluetooth first; returns false before
     * init, when no channel is ready, or when the channel's send fails. It runs on the caller's
     * thread, not the handler thread.
     */
    public boolean send(Node node, byte[] data) {
        boolean result = false;
        ChannelLog.info(TAG, "send start");
        if (!initialized) {
            ChannelLog.info(TAG, "send end, failed, mIsInited: " + false);
            return false;
        }
        Channel channel = getActiveChannel();
        if (channel == null) {
            ChannelLog.warn(TAG, "send end, failed, isConnected: " + true + " but channel: null");
        } else if (channel.send(data, node)) {
            ChannelLog.info(TAG, "send end, success, channel: " + channel.getAddress());
            result = true;
        } else {
            ChannelLog.info(TAG, "send end, failed, channel: " + channel.getAddress());
        }
        return result;
    }

    /**
     * Same routing and results as send, for flushing the active channel.
     */
    public boolean flush() {
        boolean result = false;
        ChannelLog.info(TAG, "flush start");
        if (!initialized) {
            ChannelLog.info(TAG, "flush end, failed, mIsInited: " + false);
            return false;
        }
        Channel channel = getActiveChannel();
        if (channel == null) {
            ChannelLog.warn(TAG, "flush end, failed, isConnected: " + true + " but channel: null");
        } else if (channel.flush()) {
            ChannelLog.info(TAG, "flush end, success, channel: " + channel.getAddress());
            result = true;
        } else {
            ChannelLog.info(TAG, "flush end, failed, channel: " + channel.getAddress());
        }
        return result;
    }

    /**
     * Returns the cached id unless it is empty or the illegal_device_id marker, in which case it
     * is looked up again for the role; before init there is no config and null is returned.
     */
    public String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "illegal_device_id")) {
            return deviceId;
        }
        if(channelConfig == null) {
            ChannelLog.info(TAG, "getDeviceId, not initialized yet");
            return null;
        }

        switch (channelConfig.getRole()) {
            case 5001:
                deviceId = SharedWearInfoHelper.getWearDeviceId(wearableService);
                break;
            case 5002:
                deviceId = DeviceIdHelper.getDeviceId(wearableService);
                break;
            // The mock role looks nothing up, so the previous value, possibly null, is returned.
            case 5003:
                break;
            case 5004:
                deviceId = SharedWearInfoHelper.getWearDeviceId(wearableService);
                break;
            default:
                ChannelLog.error(TAG, "getDeviceId, error role: " + channelConfig.getRole());
                break;
        }
        return deviceId;
    }

    /**
     * Applies a new connection configuration: when applyConfiguration reports that a restart is
     * needed, the whole setup is rebuilt on the handler thread, otherwise only the Bluetooth
     * enable state is re-applied.
     */
    public void setupBt(ConnectionConfiguration config) {
        if (!initialized) {
            ChannelLog.info(TAG, "setupBT, failed, mIsInited: " + false);
            return;
        }
        ChannelLog.info(TAG, "setupBT start, config:" + config);
        boolean needRestart = channelConfig.applyConfiguration(config);
        // The address is stored in both branches before anything is queued, so the restart or the
        // Bluetooth check that follows connects to the new address.
        channelConfig.setAddress(config.getAddress());
        if (needRestart) {
            ChannelLog.info(TAG, "setupBT, needRestart:" + true + ", send MSG_RESTART msg");
            handler.obtainMessage(MSG_RESTART).sendToTarget();
        } else {
            ChannelLog.info(TAG, "setupBT, setBTEnabled, isEnabled: " + channelConfig.isBtEnabled());
            setBtEnabled(channelConfig.isBtEnabled());
        }
        ChannelLog.info(TAG, "setupBT end, success");
    }

    public WearableService getService() {
        return wearableService;
    }

    /**
     * Looks up the peer's node id from the configured address; empty string before init.
     */
    public String getPeerId() {
        return initialized ? NodeService.getInstance().getNodeId(channelConfig.getAddress()) : "";
    }

    /**
     * Pushes the peer id to each channel that exists and whose transport is enabled; a disabled
     * transport's channel keeps its old id.
     */
    public void updatePeerId(String peerId) {
        ChannelLog.info(TAG, "updatePeerId start, peerId: " + peerId);
        if(btChannel != null && channelConfig.isBtEnabled()) {
            btChannel.setPeerId(peerId);
        }
        if(csChannel != null && channelConfig.isCsEnabled()) {
            csChannel.setPeerId(peerId);
        }
        ChannelLog.info(TAG, "updatePeerId end, success");
    }

    /**
     * Empty string before init, so callers such as buildNodeHolder never read a null config
     * through it.
     */
    public String getPeerAddress() {
        return initialized ? channelConfig.getAddress() : "";
    }

    /**
     * True when either channel reports ready, which is not the same as peerConnected.
     */
    public boolean isConnected() {
        return getActiveChannel() != null;
    }

    /**
     * True only while Bluetooth is not ready and the cloud channel is, because getActiveChannel
     * tries Bluetooth first.
     */
    public boolean isCsConnected() {
        Channel channel = getActiveChannel();
        return channel != null && channel instanceof MessageHubChannel;
    }

    /**
     * Bluetooth wins whenever it is ready; the cloud channel is used only as a fallback.
     */
    private Channel getActiveChannel() {
        Channel channel = null;
        if (btChannel != null && btChannel.isReady()) {
            channel = btChannel;
        } else if (csChannel != null && csChannel.isReady()) {
            channel = csChannel;
        }
        return channel;
    }

    /**
     * Builds a fresh snapshot of the current Bluetooth settings; returns null before init.
     */
    public ConnectionConfiguration getBtConfiguration() {
        if (!initialized) {
            ChannelLog.info(TAG, "getBTConfiguration, failed, mIsInited: " + false);
            return null;
        }
        ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration(channelConfig.getDeviceName(),
                channelConfig.getAddress(), channelConfig.getSyncFlag(), channelConfig.getRole(), channelConfig.isBtEnabled());

        return connectionConfiguration;
    }

    /**
     * Stores the flag, drops any Bluetooth CHECK, START or STOP still queued, and queues one
     * MSG_CHECK, so only the latest call decides whether the channel starts or stops. Before init
     * it does nothing.
     */
    public void setBtEnabled(boolean enable) {
        if (initialized) {
            ChannelLog.info(TAG, "setBTEnabled, isBTEnabled: " + enable);
            channelConfig.setBtEnabled(enable);
            if (enable) {
                retryClock.reset();
            }
            // removeMessages with an object matches only messages whose obj is that ChannelType,
            // so queued cloud messages stay.
            handler.removeMessages(MSG_CHECK, ChannelType.BT);
            handler.removeMessages(MSG_START, ChannelType.BT);
            handler.removeMessages(MSG_STOP, ChannelType.BT);
            handler.obtainMessage(MSG_CHECK, ChannelType.BT).sendToTarget();
            return;
        }
    }

    public boolean isCsEnabled() {
        return channelConfig.isCsEnabled();
    }

    /**
     * Same as setBtEnabled for the cloud channel; the watch role 5001 also writes the flag to the
     * global setting cloudsync_opend as 1 or 0.
     */
    public void setCsEnabled(boolean enable) {
        if (initialized) {
            ChannelLog.info(TAG, "setCSEnabled, isCSEnabled: " + enable);
            channelConfig.setCsEnabled(enable);
            if (channelConfig.getRole() == 5001) {
                Settings.Global.putInt(wearableService.getContentResolver(), "cloudsync_opend", enable ? 1 : 0);
            }
            if (enable) {
                retryClock.reset();
            }
            handler.removeMessages(MSG_CHECK, ChannelType.CS);
            handler.removeMessages(MSG_START, ChannelType.CS);
            handler.removeMessages(MSG_STOP, ChannelType.CS);
            handler.obtainMessage(MSG_CHECK, ChannelType.CS).sendToTarget();
        }
    }

    /**
     * Resets the cloud channel in place without stopping it; nothing happens when none exists.
     */
    public void resetCsChannel() {
        if (csChannel != null) {
            csChannel.reset();
        }
    }

    /**
     * Channels call this with each payload they read; it is passed on to every registered listener
     * on the calling thread.
     */
    @Override
    public void onData(byte[] data) {
        for (Channel.ReadListener listener : channelListeners) {
            listener.onData(data);
        }
    }

    /**
     * Channel callback, possibly on a channel's own thread; each new state becomes a message so
     * the peer logic runs on the handler thread. Connecting and listening count as disconnected;
     * failed and lost connections go through onConnectError for a delayed retry.
     */
    @Override
    public void onStateChanged(Channel.State oldState, Channel.State newState, Channel channel) {
        ChannelLog.info(TAG, "onStateChange, old:" + oldState + " new:" + newState + " channel:" + channel.getAddress());
        switch (newState) {
            case STATE_CONNECTED:
                handler.obtainMessage(MSG_PEER_CONNECTED, channel).sendToTarget();
                return;
            case STATE_CONNECTING:
            case STATE_LISTEN:
                handler.obtainMessage(MSG_PEER_DISCONNECTED, channel).sendToTarget();
                return;
            case STATE_NONE:
                handler.obtainMessage(MSG_PEER_DISCONNECTED, channel).sendToTarget();
                // When a Bluetooth channel stops and the user has turned Bluetooth off, the cloud
                // channel is checked at once so the peer can be reached that way.
                if (!channelConfig.isBtEnabled() && (channel instanceof BluetoothChannel)) {
                    ChannelLog.info(TAG, "onStateChange, checkCS, user disable BT");
                    checkCloudSync();
                    return;
                }
                return;
            case STATE_CONN_FAILED:
            case STATE_CONN_LOST:
                handler.obtainMessage(MSG_PEER_CONNECT_ERROR, channel).sendToTarget();
                return;
            default:
                return;
        }
    }

    /**
     * Quits the looper first so no further queued message runs, then stops both channels and
     * clears the peer state under the monitor that MessageHandler holds.
     */
    public void destroy() {
        if (initialized) {
            // Messages still queued are discarded by the quit; a later init starts a new
            // HandlerThread.
            handler.getLooper().quit();
            // Waits for any message the handler thread is still processing before stopping.
            synchronized (this) {
                stopBt();
                stopCs();
                // The instance outlives the service: a later init must not take the old link as up.
                peerConnected = false;
                connectedChannel = null;
                initialized = false;
            }
            MmsTracker.getInstance().stop();
        }
    }

    /**
     * Writes one line per existing channel with its address, ready flag, node id, peer id and
     * device name; a stopped transport prints nothing.
     */
    public void dump(PrintWriter printWriter) {
        printWriter.println("Channel state:");
        if (btChannel != null) {
            printWriter.print("BT state:  channelName: ");
            printWriter.print(btChannel.getAddress());
            printWriter.print(", isConnected: ");
            printWriter.print(btChannel.isReady());
            printWriter.print(", peerNodeName: ");
            printWriter.print(btChannel.getNodeId());
            printWriter.print(", peerNodeId: ");
            printWriter.print(btChannel.getPeerId());
            printWriter.print(", peerNodeAddress: ");
            printWriter.print(btChannel.getDeviceName());
            printWriter.println();
        }
        if (csChannel != null) {
            printWriter.print("CS state: channelName: ");
            printWriter.print(csChannel.getAddress());
            printWriter.print(", isConnected: ");
            printWriter.print(csChannel.isReady());
            printWriter.print(", peerNodeName: ");
            printWriter.print(csChannel.getNodeId());
            printWriter.print(", peerNodeId: ");
            printWriter.print(csChannel.getPeerNodeId());
            printWriter.print(", peerNodeAddress: ");
            printWriter.print(csChannel.getDeviceName());
            printWriter.println();
        }
    }

    private void stopChannel(ChannelType channelType) {
        switch (channelType) {
            case BT:
                stopBt();
                return;
            case CS:
                stopCs();
                return;
            default:
                return;
        }
    }

    /**
     * Unregisters the adapter receiver first so adapter-on broadcasts no longer queue a Bluetooth
     * start, then stops the channel, detaches this object and clears the field so the next start
     * builds a new channel.
     */
    private void stopBt() {
        ChannelLog.info(TAG, "stopBT start");
        unregisterBtReceiver();
        if (btChannel == null) {
            ChannelLog.info(TAG, "stopBT end, success, mBTChannel is null");
            return;
        }
        btChannel.stop();
        // Listeners are removed after stop, so any state change reported during stop still reaches
        // onStateChanged.
        btChannel.removeReadListener(this);
        btChannel.removeStateChangeListener(this);
        btChannel = null;
        ChannelLog.info(TAG, "stopBT end ,success");
    }

    /**
     * Same order as stopBt, for the cloud channel and the network receiver.
     */
    private void stopCs() {
        ChannelLog.info(TAG, "stopCS start");
        unregisterNetworkReceiver();
        if (csChannel == null) {
            ChannelLog.info(TAG, "stopCS end, success, mCSChannel is null");
            return;
        }
        csChannel.stop();
        csChannel.removeReadListener(this);
        csChannel.removeStateChangeListener(this);
        csChannel = null;
        ChannelLog.info(TAG, "stopCS end ,success");
    }

    private void startChannel(ChannelType channelType) {
        switch (channelType) {
            case BT:
                startBt();
                return;
            case CS:
                startCs();
                return;
            default:
                return;
        }
    }

    /**
     * Decides what MSG_START means for Bluetooth: stop when disabled, nothing when a Bluetooth
     * link already holds, wait for the adapter when it is off, otherwise create the channel if
     * needed, start it and connect to the configured address.
     */
    private void startBt() {
        ChannelLog.info(TAG, "startBT start");
        if (!channelConfig.isBtEnabled()) {
            ChannelLog.warn(TAG, "startBT end, failed, stopBT, isBTEnabled: false");
            stopBt();
        } else if (peerConnected && connectedChannel != null && (connectedChannel instanceof BluetoothChannel)) {
            ChannelLog.info(TAG, "startBT end, success, do nothing, mIsPeerConnected: " + true + ", mConnectedChannel: " + connectedChannel.getAddress());
        } else if (!getBluetoothAdapter().isEnabled()) {
            registerBtReceiver();
            ChannelLog.info(TAG, "startBT end, failed, BluetoothAdapter.isEnabled: false");
        } else {
            ChannelLog.info(TAG, "startBT, initBTChannel");
            initBtChannel();
            if (btChannel == null) {
                ChannelLog.warn(TAG, "startBT end, failed, mBTChannel is null after initBTChannel");
                return;
            }
            ChannelLog.info(TAG, "startBT, start and connect");
            btChannel.start();
            btChannel.connect(channelConfig.getAddress());
            ChannelLog.info(TAG, "startBT end, success");
        }
    }

    /**
     * Decides what MSG_START means for the cloud channel; unlike startBt it does nothing whenever
     * any channel is ready, so it never starts beside a ready Bluetooth link.
     */
    private void startCs() {
        ChannelLog.info(TAG, "startCS start");
        if (!channelConfig.isCsEnabled()) {
            ChannelLog.warn(TAG, "startCS end, failed, stopCS, isCSEnabled: false");
            stopCs();
        } else if (isConnected()) {
            ChannelLog.info(TAG, "startCS end, success, do nothing, isConnected: " + true);
        } else if (!NetworkUtils.isNetworkAvailable(wearableService)) {
            registerNetworkReceiver();
            ChannelLog.info(TAG, "startCS end, failed, network unavailable");
        } else {
            ChannelLog.info(TAG, "startCS, initCSChannel");
            initCsChannel();
            if (csChannel == null) {
                ChannelLog.warn(TAG, "startCS end, failed, mCSChannel is null after initCSChannel");
                return;
            }
            // The peer id is looked up again here because initCsChannel checks it only when it
            // creates the channel, and an existing channel skips that check.
            String peerNodeId = NodeService.getInstance().getNodeId(channelConfig.getAddress());
            String peerNodeName = NodeService.getInstance().getNodeName(channelConfig.getAddress());
            if (TextUtils.isEmpty(peerNodeId)) {
                ChannelLog.info(TAG, "startCS end, failed, peerNodeId is empty");
                return;
            }
            ChannelLog.info(TAG, "startCS, updatePeerNodeInfo");
            csChannel.updatePeerInfo(peerNodeId, peerNodeName, channelConfig.getAddress());
            ChannelLog.info(TAG, "startCS, start and connect");
            csChannel.start();
            csChannel.connect(channelConfig.getAddress());
            ChannelLog.info(TAG, "startCS end, success");
        }
    }

    /**
     * Handles MSG_RESTART: tears down both channels and their receivers, then reruns the role
     * set-up and queues fresh transport checks through doInit.
     */
    private void restart() {
        ChannelLog.info(TAG, "restart start");
        ChannelLog.info(TAG, "restart, stopBT");
        stopBt();
        ChannelLog.info(TAG, "restart, stopCS");
        stopCs();
        ChannelLog.info(TAG, "restart, DeviceInfoUploader.stop()");
        ChannelLog.info(TAG, "restart, doInit");
        doInit();
        ChannelLog.info(TAG, "restart end");
    }

    /**
     * From no link, a Bluetooth link stops the cloud channel, and either kind becomes the link
     * with a sync start. With Bluetooth already the link, a new cloud connection is stopped. With
     * the cloud as the link, Bluetooth takes over without a new sync start and the cloud channel
     * is stopped. Any other pairing is only logged as an error.
     */
    private void onPeerConnected(Channel channel) {
        ChannelLog.info(TAG, "onPeerConnected, mIsPeerConnected:" + peerConnected + ", mConnectedChannel:" + (connectedChannel == null ? "null" : connectedChannel.getAddress()) + " channel:" + channel.getAddress());
        // Any successful connection restarts the backoff sequence for later failures.
        retryClock.reset();
        if (!peerConnected) {
            ChannelLog.info(TAG, "onPeerConnected, updateConnectedChannel, previous mIsPeerConnected:" + false + ", channel:" + channel.getAddress());
            if (channel instanceof BluetoothChannel) {
                ChannelLog.info(TAG, "onPeerConnected, stopCS, previous mIsPeerConnected: " + false + ", now mIsPeerConnected: " + true + ", channel: " + channel.getAddress());
                stopCs();
            }
            updateConnectedChannel(channel, true);
        } else if ((connectedChannel instanceof BluetoothChannel) && (channel instanceof MessageHubChannel)) {
            ChannelLog.info(TAG, "onPeerConnected, stopCS, previous channel: " + connectedChannel.getAddress() + " now channel: " + channel.getAddress());
            stopCs();
        } else if ((connectedChannel instanceof MessageHubChannel) && (channel instanceof BluetoothChannel)) {
            ChannelLog.info(TAG, "onPeerConnected, stopCS and notify, previous: " + connectedChannel.getAddress() + " new: " + channel.getAddress());
            // The link is switched before stopCs, so a disconnect the cloud channel reports while
            // stopping is skipped by onPeerDisconnected, which ignores a cloud event while
            // Bluetooth is the link.
            updateConnectedChannel(channel, false);
            stopCs();
        } else {
            ChannelLog.error(TAG, "onPeerConnected, bad logic, previous connected:" + connectedChannel.getAddress() + ", now connected:" + channel.getAddress());
        }
    }

    /**
     * Records the link, copies a Bluetooth peer's node id and device name into the config,
     * exchanges node info, then queues the connected notification unless it only cancels a pending
     * disconnect. sendStartSync is true only for a link made from no link.
     */
    private void updateConnectedChannel(Channel channel, boolean sendStartSync) {
        boolean previousConnected = peerConnected;
        peerConnected = true;
        connectedChannel = channel;
        //Update btconnection
        if (channel instanceof BluetoothChannel) {
            if (!TextUtils.isEmpty(channel.getDeviceName())) {
                // The config's address is overwritten with the channel's device name, so later
                // lookups by address use that value.
                channelConfig.setPeerId(channel.getNodeId());
                channelConfig.setAddress(channel.getDeviceName());
            }
        }
        NodeService.getInstance().sendLocalNodeInfo();
        NodeService.getInstance().waitForNode(2000);
        // A pending disconnect notification for this channel means the link dropped and came back
        // before listeners heard of it; every queued disconnect notification is then dropped. The
        // connected notification is still queued unless such a disconnect was pending and the peer
        // was already marked connected, in which case listeners hear neither.
        boolean someEqualMsg = handler.hasMessages(MSG_NOTIFY_PEER_DISCONNECTED, channel);
        if (someEqualMsg) {
            handler.removeMessages(MSG_NOTIFY_PEER_DISCONNECTED);
            ChannelLog.info(TAG, "updateConnectedChannel, disconnected and reconnected just happened");
        }
        if (!someEqualMsg || !previousConnected) {
            handler.obtainMessage(MSG_NOTIFY_PEER_CONNECTED, channel).sendToTarget();
        }
        if (sendStartSync) {
            DataTransport.getInstance().sendSyncStart();
        }
    }

    /**
     * When NodeService has no name for the node, the Bluetooth device name is used instead.
     */
    private NodeHolder buildNodeHolder(boolean nearby) {
        // Every lookup uses getPeerAddress, which is empty before init.
        String nodeId = NodeService.getInstance().resolveNodeId(getPeerAddress());
        String nodeName = NodeService.getInstance().getNodeName(getPeerAddress());
        // After a reset the address is empty, which getRemoteDevice rejects.
        if (TextUtils.isEmpty(nodeName) && BluetoothAdapter.checkBluetoothAddress(getPeerAddress())) {
            BluetoothDevice remoteDevice = getBluetoothAdapter().getRemoteDevice(getPeerAddress());
            if (remoteDevice != null) {
                nodeName = remoteDevice.getName();
            }
        }
        return new NodeHolder(nodeId, nodeName, nearby);
    }

    private void notifyPeerConnected(Channel channel) {
        // A peer reached over Bluetooth is nearby; one reached through the cloud channel is not.
        NodeHolder node = buildNodeHolder(channel instanceof BluetoothChannel);
        // The node is stored under the configured address before listeners are told, so a listener
        // that looks it up by that address already finds it.
        NodeService.getInstance().putNode(node, channelConfig.getAddress());
        ChannelLog.info(TAG, "notifyPeerConnected, node:" + node);
        notifyNodeListenersConnected(node);
        notifyNodeChanged(node, true);
    }

    private void notifyNodeListenersConnected(Node node) {
        for (NodeApi.NodeListener nodeListener : MmsHost.nodeListeners) {
            nodeListener.onPeerConnected(node);
        }
    }

    /**
     * Sends one node event per client package returned by getClientPackages, each with a
     * NODE_CHANGED intent restricted to that package; isConnected picks the connected or
     * disconnected event type.
     */
    private void notifyNodeChanged(NodeHolder node, boolean isConnected) {
        for (AppKey pkg : WearableService.getClientPackages(wearableService)) {
            Intent intent = new Intent("com.torsazo.android.wearable.NODE_CHANGED").setPackage(pkg.packageName);
            NodeEvent event = isConnected ? new NodeConnectedEvent(node, intent) : new NodeDisconnectedEvent(node, intent);
            wearableService.dispatchNodeEvent(wearableService, pkg, event);
        }
    }

    /**
     * Builds the node the same way as on connect, removes it from NodeService by the channel's
     * device name, then tells node listeners and client packages.
     */
    private void notifyPeerDisconnected(Channel channel) {
        NodeHolder node = buildNodeHolder(channel instanceof BluetoothChannel);
        ChannelLog.info(TAG, "notifyPeerDisconnected, node: " + node);
        NodeService.getInstance().removeNode(channel.getDeviceName());
        notifyNodeListenersDisconnected(node);
        notifyNodeChanged(node, false);
    }

    /**
     * Clears the link only when the channel is of the link's kind: nothing happens when no link is
     * set, and a drop of the other transport is skipped because the link still holds. A different
     * channel of the same kind is logged but still clears the link.
     */
    private void onPeerDisconnected(Channel channel) {
        if (!peerConnected) {
            ChannelLog.info(TAG, "onPeerDisconnected, do nothing, mIsPeerConnected:" + false);
            return;
        } else if (((connectedChannel instanceof BluetoothChannel) && (channel instanceof MessageHubChannel))
                || ((connectedChannel instanceof MessageHubChannel) && (channel instanceof BluetoothChannel))) {
            ChannelLog.info(TAG, "onPeerDisconnected, do nothing, previous connected:" + connectedChannel.getAddress() + " now disconnected:" + channel.getAddress());
            return;
        } else if (channel != connectedChannel) {
            ChannelLog.error(TAG, "onPeerDisconnected, bad logic, previous connected:" + connectedChannel.getAddress() + ", now disconnected:" + channel.getAddress());
        }
        peerConnected = false;
        connectedChannel = null;
        ChannelLog.info(TAG, "onPeerDisconnected, send MSG_NOTIFY_PEER_DISCONNECTED msg");
        // Queued rather than sent at once so that a reconnect handled before it can cancel it in
        // updateConnectedChannel.
        handler.sendMessage(handler.obtainMessage(MSG_NOTIFY_PEER_DISCONNECTED, channel));
    }

    private void notifyNodeListenersDisconnected(Node node) {
        for (NodeApi.NodeListener nodeListener : MmsHost.nodeListeners) {
            nodeListener.onPeerDisconnected(node);
        }
    }

    /**
     * Clears the link if this channel held it, then takes the next backoff delay and schedules
     * rechecks by what remains. Example: Bluetooth was the link and fails, so the link is cleared
     * and both transports are checked after the delay. The cloud fails while Bluetooth holds, so
     * the cloud channel is stopped with no retry. Bluetooth fails while the cloud holds, so only
     * Bluetooth is rechecked.
     */
    private void onConnectError(Channel channel) {
        ChannelLog.info(TAG, "onConnectError, channel: " + channel.getAddress());
        onPeerDisconnected(channel);
        // Taken after onPeerDisconnected so the peerConnected test below sees the cleared state;
        // nextDelayMs is called on every error, even when no retry is scheduled.
        int delayMs = retryClock.nextDelayMs();
        if (!peerConnected) {
            // Both transports are tried because neither holds the link; startCs does nothing if
            // Bluetooth is ready by the time its check runs.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.BT), delayMs);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.CS), delayMs);
        } else if ((connectedChannel instanceof BluetoothChannel) && (channel instanceof MessageHubChannel)) {
            stopCs();
        } else if ((connectedChannel instanceof MessageHubChannel) && (channel instanceof BluetoothChannel)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.BT), delayMs);
        }
    }

    /**
     * Selects which transport a CHECK, START or STOP message acts on, as dispatched by
     * startChannel and stopChannel.
     */
    enum ChannelType {
        BT,
        CS
    }

    /**
     * Runs every state change on the HandlerThread created in init, holding the ChannelHandler
     * monitor, so message handling never overlaps the locked part of destroy.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (ChannelHandler.this) {
                switch (msg.what) {
                    // MSG_CHECK re-reads the enable flag and turns into MSG_START or MSG_STOP, so
                    // a check queued with a delay acts on the setting at the time it runs.
                    case MSG_CHECK:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_CHECK, channelType: " + ((ChannelType) msg.obj).name());
                        // Comparing by identity works because each enum constant is a single
                        // instance.
                        if (ChannelType.BT == msg.obj) {
                            checkBluetooth();
                            return;
                        } else if (ChannelType.CS == msg.obj) {
                            checkCloudSync();
                            return;
                        } else {
                            ChannelLog.error(ChannelHandler.TAG, "handleMessage, MSG_CHECK, wrong ChannelType");
                            return;
                        }
                    case MSG_START:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_START");
                        startChannel((ChannelType) msg.obj);
                        return;
                    case MSG_STOP:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_STOP");
                        stopChannel((ChannelType) msg.obj);
                        return;
                    case MSG_RESTART:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_RESTART");
                        restart();
                        return;
                    case MSG_PEER_CONNECTED:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_PEER_CONNECTED");
                        onPeerConnected((Channel) msg.obj);
                        return;
                    case MSG_PEER_DISCONNECTED:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_PEER_DISCONNECTED");
                        onPeerDisconnected((Channel) msg.obj);
                        return;
                    case MSG_PEER_CONNECT_ERROR:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_PEER_CONNECT_ERROR");
                        onConnectError((Channel) msg.obj);
                        return;
                    case MSG_NOTIFY_PEER_CONNECTED:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_NOTIFY_PEER_CONNECTED");
                        notifyPeerConnected((Channel) msg.obj);
                        return;
                    case MSG_NOTIFY_PEER_DISCONNECTED:
                        ChannelLog.info(ChannelHandler.TAG, "handleMessage, MSG_NOTIFY_PEER_DISCONNECTED");
                        notifyPeerDisconnected((Channel) msg.obj);
                        return;
                    default:
                        ChannelLog.error(ChannelHandler.TAG, "handleMessage, unknown message: " + msg);
                        return;
                }
            }
        }
    }
}
