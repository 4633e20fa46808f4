/*
 * Relays another node's traffic over this device's network. Messages arriving on "/proxy" are
 * parsed into DataMaps and dispatched by their "type": they open, write to or close TCP streams,
 * relay UDP packets through UdpRelayingManager, or request a connectivity report. Connectivity
 * broadcasts and phone data-state changes are debounced through NetworkHandler on the main looper.
 * That handler updates the shared volatile mIsActiveNetworkConnected flag, which onMessageReceived
 * reads, and it sends type 7 connectivity messages to "othernode". Peer connect and disconnect
 * callbacks start and stop the proxy service, and they are registered only once the API client has
 * connected.
 */
package com.torsazo.wear.companion.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.wear.proxy.Proxy;
import com.torsazo.wear.proxy.ProxyTcpChannel;
import com.torsazo.wear.util.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import companion.misc.DataMap;
import companion.misc.LogManager2;
import companion.misc.MessageEvent;
import companion.misc.NetworkUtils2;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.SettingsStore;

public class CompanionProxy extends Proxy implements TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener, NodeApi.NodeListener {
    private static final boolean DEV_DEBUG = false;

    private static final String TAG = "CompanionProxy";

    private static final int MSG_NETWORK_STATE_CHANGE = 0;

    private static final int MSG_NETWORK_STATE_REQUEST = 1;

    private static final int CONNECTIVITY_CHANGE_INTERVAL = 1000;

    /**
     * Starts true, so messages are handled before the first connectivity check. It is written on
     * the main-looper thread by updateFromConnectivityManager and read in onMessageReceived, hence
     * volatile.
     */
    private volatile boolean mIsActiveNetworkConnected = true;

    /**
     * Set when the relaying thread starts and cleared only after a successful join. Type 6 packets
     * are dropped while it is null, and startUdpRelayingThread throws while it is set.
     */
    private volatile Thread mUdpRelayingThread;

    private UdpRelayingManager mUdpRelayingManager = new UdpRelayingManager(this);

    /**
     * Last networkType reported to the other node. It is -1 until the first report, so any
     * networkType other than -1 forces that first send.
     */
    private int mMixedNetworkType = -1;

    private NetworkHandler mNetWorkHandler;

    /**
     * Collapses bursts of broadcasts, because each one cancels the pending
     * MSG_NETWORK_STATE_CHANGE and reposts it. For example, broadcasts at 0 ms and 300 ms give one
     * update at 1300 ms.
     */
    private final BroadcastReceiver mNetworkConnectivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNetWorkHandler.removeMessages(MSG_NETWORK_STATE_CHANGE);
            mNetWorkHandler.sendEmptyMessageDelayed(MSG_NETWORK_STATE_CHANGE,
                    CONNECTIVITY_CHANGE_INTERVAL);
        }
    };

    public CompanionProxy(Context context) {
        super(context);

        mClient = new TorsazoApiClient.Builder(context)
                .addApi(SettingsStore.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mClient.connect();

        // onReceive uses mNetWorkHandler, and a sticky CONNECTIVITY_ACTION can be delivered as
        // soon as the receiver is registered, so the handler is created first.
        mNetWorkHandler = new NetworkHandler(context.getMainLooper());
        mContext.registerReceiver(mNetworkConnectivityListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        MessageDispatcher.registerReceiver("/proxy", new MessageTargetReceiver() {
            @Override
            public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
                onMessageReceived(messageContext.getMessageEvent());
            }
        });

        // Mobile data transitions feed the same debounced MSG_NETWORK_STATE_CHANGE as the
        // connectivity broadcast.
        CustomPhoneStateListener ps = new CustomPhoneStateListener(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(ps, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public void onPeerConnected(Node peer) {
        startProxyService();
        // Forces a report even if nothing changed, so a newly connected peer learns the current
        // network state.
        mNetWorkHandler.sendEmptyMessage(MSG_NETWORK_STATE_REQUEST);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        stopProxyService();
    }

    /**
     * @param event Message sent from an other node.
     */
    public void onMessageReceived(MessageEvent event) {
        DataMap map = DataMap.parse(event.getData());
        // A null result means the payload could not be parsed, and the message is dropped without
        // a reply.
        if (map == null) {
            Log.w(TAG, "No message, just ignore.");
            return;
        }

        int type = map.getInt("type");
        int streamId;
        // Only logs here; each case below decides for itself how to react to a missing network.
        if (!mIsActiveNetworkConnected) {
            Log.w(TAG, "No active network connected");
        }

        switch (type) {
            case 3:
                // Open a TCP stream.
                streamId = map.getInt("streamid");
                // Without a network the open is refused at once by calling sendCloseToOtherNode
                // with the requested stream id.
                if (!mIsActiveNetworkConnected) {
                    sendCloseToOtherNode(streamId);
                    break;
                }
                LogUtils.LOGI(TAG, "Creating TCP stream " + streamId);
                byte[] dstIp = map.getBytes("dstaddr");
                int dstPort = map.getInt("dstport");
                SocketChannel channel = null;
                try {
                    // A non-blocking connect normally returns before the handshake completes. The
                    // channel is therefore handed to registerConnectingChannel to finish later
                    // instead of being used immediately.
                    channel = SocketChannel.open();
                    channel.configureBlocking(false);
                    channel.connect(new InetSocketAddress(InetAddress.getByAddress(dstIp), dstPort));
                    addStream(new ProxyTcpChannel(channel, streamId));
                    mProxyTcpSocketIoManager.registerConnectingChannel(channel);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open stream failed", e);
                    // Catches any Exception, including UnknownHostException when dstaddr is not 4
                    // or 16 bytes long. The opened channel is closed, and sendCloseToOtherNode is
                    // called so the other side does not wait on the stream.
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException closeError) {
                            Log.e(TAG, "Failed to close stream channel", closeError);
                        }
                    }
                    sendCloseToOtherNode(streamId);
                }
                break;
            case 4:
                // Close a TCP stream.
                handleCloseFromOtherNode(map);
                break;
            case 5:
                // Write to a TCP stream.
                if (!mIsActiveNetworkConnected) {
                    // With no network, a write to a known stream closes its local socket channel,
                    // while an unknown id only triggers sendCloseToOtherNode. The payload is
                    // discarded in both cases.
                    streamId = map.getInt("streamid");
                    ProxyTcpChannel destChannel = getStream(streamId);
                    if (destChannel != null) {
                        mProxyTcpSocketIoManager.closeChannel(destChannel.getSocketChannel());
                    } else {
                        sendCloseToOtherNode(streamId);
                    }
                    break;
                }
                handleWriteFromOtherNode(map);
                break;
            case 6:
                // Relay a UDP packet.
                if (!mIsActiveNetworkConnected) {
                    LogUtils.LOGI(TAG, "Ignore udp packets, no active network");
                    break;
                }
                // Only IOException is caught here, which covers a malformed srcaddr or dstaddr
                // through UnknownHostException.
                try {
                    InetSocketAddress src = new InetSocketAddress(InetAddress
                            .getByAddress(map.getBytes("srcaddr")), map.getInt("srcport"));
                    InetSocketAddress dst = new InetSocketAddress(InetAddress
                            .getByAddress(map.getBytes("dstaddr")), map.getInt("dstport"));
                    // mUdpRelayingThread could be closed during udp packets are forwarding
                    if (mUdpRelayingThread != null) {
                        // One channel is reused per (src, dst) pair, so replies read by the
                        // relaying thread can be mapped back to this flow.
                        mUdpRelayingManager.getDatagramChannel(src, dst)
                                .send(ByteBuffer.wrap(map.getBytes("data")), dst);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error when sending UDP packets", e);
                }
                break;
            case 8:
                // Notify our connectivity to peer.
                mNetWorkHandler.sendEmptyMessage(MSG_NETWORK_STATE_REQUEST);
                break;
            default:
                Log.e(TAG, "Unknown message type: " + type);
                break;
        }
    }

    @Override
    protected void startUdpRelayingThread() {
        Log.i(TAG, "Start UDP relaying thread");
        // A stop, which clears the field, must come between two starts.
        if (mUdpRelayingThread != null) {
            throw new IllegalStateException("UDP relaying thread is already started.");
        }

        try {
            // setup must run before the thread, because it opens the selector and sets the running
            // flag that runSelectLoop checks. If it throws, no thread is created and the field
            // stays null.
            mUdpRelayingManager.setup();
            mUdpRelayingThread = new Thread("UdpRelayingThread") {
                @Override
                public void run() {
                    try {
                        mUdpRelayingManager.runSelectLoop();
                    } catch (IOException e) {
                        Log.e(TAG, "Proxy UDP relaying thread stopped", e);
                    }
                }
            };
            mUdpRelayingThread.start();
        } catch (IOException e) {
            Log.e(TAG, "Failed to start UDP relaying thread for reason: ", e);
        }
    }

    @Override
    protected void stopUdpRelayingThread() {
        // Order matters. shutdown clears the running flag and wakes select, join waits for the
        // loop to exit and close its sockets, and only then does cleanup close the selector the
        // loop was using.
        if (mUdpRelayingThread != null) {
            try {
                mUdpRelayingManager.shutdown();
            } catch (IOException e) {
                Log.e(TAG, "connection error, ", e);
            }

            try {
                mUdpRelayingThread.join();
                mUdpRelayingManager.cleanup();
                Log.i(TAG, "UDP relaying thread stopped");
                // If join is interrupted, the field stays set and a later startUdpRelayingThread
                // throws.
                mUdpRelayingThread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to stop UDP relaying thread", e);
            }
        }
    }

    /**
     * Runs on the main-looper thread through NetworkHandler. For example, a change message where
     * only connected flips while networkType stays the same updates the flag but sends nothing,
     * whereas a request message always sends.
     */
    private void updateFromConnectivityManager(boolean notifyOtherNode) {
        NetworkUtils2.ConnectivityInfo info = NetworkUtils2.getConnectivity(mContext);
        mIsActiveNetworkConnected = info.connected;

        // Send when forced or when the network type has changed.
        if (notifyOtherNode || mMixedNetworkType != info.networkType) {
            mMixedNetworkType = info.networkType;
            sendConnectivityToOtherNode(info.connected, info.type, info.subType);
        }
    }

    private void sendConnectivityToOtherNode(boolean connected, int type, int subtype) {
        LogManager2.logMessage(TAG, "send to other node: connect " + connected
                + " type " + type + " subType " + subtype);
        DataMap map = new DataMap();
        // Type 7 is the outgoing report; incoming type 8 asks for it.
        map.put("type", 7);
        map.put("connectivity", connected);
        map.put("connectivity_type", type);
        map.put("connectivity_subtype", subtype);
        SettingsStore.MESSAGE_API.sendMessage(mClient, "othernode", "/proxy/proxy",
                map.toBytes());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Peer callbacks can only be registered here, after the client has connected.
        SettingsStore.NODE_API.addListener(mClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    class CustomPhoneStateListener extends PhoneStateListener {
        private Context mContext;

        public CustomPhoneStateListener(Context context) {
            mContext = context;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            // Acts only when there is no active network or the active one is mobile. Mobile data
            // transitions therefore trigger nothing while another network type is active.
            if (activeNetworkInfo == null
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (state) {
                    // Only the connected and disconnected states schedule the debounced update;
                    // all other states fall through to default and are ignored.
                    case TelephonyManager.DATA_CONNECTED:
                    case TelephonyManager.DATA_DISCONNECTED:
                        mNetWorkHandler.removeMessages(MSG_NETWORK_STATE_CHANGE);
                        mNetWorkHandler.sendEmptyMessageDelayed(
                                MSG_NETWORK_STATE_CHANGE, CONNECTIVITY_CHANGE_INTERVAL);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final class NetworkHandler extends Handler {
        public NetworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // A change message reports only when networkType differs, while a request message
            // always reports. Messages with any other what value are ignored.
            switch (message.what) {
                case MSG_NETWORK_STATE_CHANGE:
                    updateFromConnectivityManager(false);
                    break;
                case MSG_NETWORK_STATE_REQUEST:
                    updateFromConnectivityManager(true);
                    break;
            }
        }
    }
}
