/*
 * Manages a Bluetooth link to an iOS peer that may be made in either direction. start() makes the
 * adapter connectable and discoverable and listens with an accept thread; if a peer address is
 * stored and the global "disconnect_iap" setting is not 1, it also dials that peer. onConnected
 * stops the accept thread (and the connect thread when the socket came from the server side),
 * saves the peer address on first pairing, hands the socket to BluetoothProvider and begins the
 * IapTransport connect; startIapTransport then marks the channel connected. Failures and losses
 * call stop() and set an alarm broadcast that stateReceiver turns back into start(), and
 * stateReceiver also starts the server when Bluetooth turns on.
 */
package companion.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.node.bluetooth.ios.BluetoothProvider;
import com.torsazo.android.node.bluetooth.ios.IapTransport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IosBluetoothServer extends BaseChannel implements Channel.ConnectionEstablishedListener, Channel.ConnectionLostListener {
    private BluetoothAcceptThread acceptThread;
    private Context context;
    private PeerAddressStore peerStore;
    private BluetoothConnectThread connectThread;
    private IapTransport iapTransport;

    /**
     * The start action comes from scheduleRetry's alarm and only starts the server from STATE_NONE
     * with Bluetooth enabled; an adapter change to STATE_ON starts it without checking the channel
     * state.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER")) {
                Log.d("IosBluetoothServer", "Receive "
                        + "com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER when state is " + state);
                if((state == Channel.State.STATE_NONE) && (BluetoothAdapter.getDefaultAdapter().isEnabled())) {
                    start();
                }
            } else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // This local variable shadows the channel state field and holds the adapter state
                // from the intent.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        start();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Counts connection failures since the last successful connection; it is reset in onConnected
     * and chooses the retry delay.
     */
    private int retryCount;

    public IosBluetoothServer(Context service) {
        context = service;
        peerStore = new PeerAddressStore(service);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER");
        context.registerReceiver(stateReceiver, filter);
        retryCount = 0;
    }

    @Override
    public String getChannelType() {
        return "IBS";
    }

    @Override
    public void start() {
        Log.i("IosBluetoothServer", "start");
        try {
            // setScanMode is a hidden API, so it is called through reflection.
            BluetoothAdapter adapter = ChannelHandler.getBluetoothAdapter();
            Method setScanMode = adapter.getClass().getDeclaredMethod("setScanMode", int.class);
            setScanMode.setAccessible(true);
            // Connectable and discoverable lets the peer find this device; a reflection failure is
            // only logged and start carries on.
            int mode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
            setScanMode.invoke(adapter, mode);
        } catch (NoSuchMethodException e) {
            Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
        } catch (InvocationTargetException e) {
            Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
        } catch (IllegalAccessException e) {
            Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
        }

        // Null checks keep repeated starts, such as from both the alarm and an adapter-on
        // broadcast, from creating a second thread of either kind.
        if (acceptThread == null) {
            acceptThread = new BluetoothAcceptThread(ChannelHandler.getBluetoothAdapter()
                    , BtVar.BtSocketType.SECURE_IOS_SERVER);
            acceptThread.addListener((Channel.SocketListener) this);
            acceptThread.addListener((Channel.ConnectionEstablishedListener) this);
            acceptThread.start();
            Log.i("IosBluetoothServer", "accept thread started");
        }

        // The default 0 means a missing setting counts as not disconnected; startIapTransport
        // writes 0 back after a successful connect.
        boolean disconnected_iap = Settings.Global.getInt(context.getContentResolver(),
                "disconnect_iap", 0) == 1;
        if(!TextUtils.isEmpty(peerStore.getAddress())
                && (connectThread == null)
                && !disconnected_iap) {
            BluetoothDevice device = ChannelHandler.getBluetoothAdapter()
                    .getRemoteDevice(peerStore.getAddress());
            connectThread = new BluetoothConnectThread(device, BtVar.BtSocketType.SECURE_IOS_CLIENT);
            connectThread.addListener((Channel.SocketListener) this);
            connectThread.addListener((Channel.ConnectionEstablishedListener) this);
            connectThread.start();
            Log.i("IosBluetoothServer", "connect thread started");
        }

        // The state becomes STATE_LISTEN even when setting the scan mode failed or no peer was
        // dialed.
        setState(Channel.State.STATE_LISTEN);
    }

    @Override
    public void stop() {
        Log.i("IosBluetoothServer", "stop");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases itself after 100 ms, keeping the CPU awake briefly while
        // teardown runs.
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IosBluetoothServer").acquire(100);
        if (iapTransport != null) {
            iapTransport.stop();
            iapTransport = null;
        }
        BluetoothProvider.closeSocket();
        stopAllThreads();
        // STATE_NONE is what lets the alarm's start action run start() again.
        setState(Channel.State.STATE_NONE);
    }

    @Override
    public void onConnected(BluetoothSocket socket, BtVar.BtSocketType socketType) {
        retryCount = 0;
        setRemoteDevice(socket.getRemoteDevice());
        stopAcceptThread();
        // For a socket from the client side only the accept thread is stopped; the connect thread
        // is left as it is.
        if(socketType == BtVar.BtSocketType.SECURE_IOS_SERVER) {
            stopConnectThread();
        }
        Log.d("IosBluetoothServer", "paired device addr " + peerStore.getAddress());
        // The address is stored only when none is saved, so the first peer stays the one dialed on
        // later starts.
        if(TextUtils.isEmpty(peerStore.getAddress())) {
            Log.d("IosBluetoothServer", "Set peer node address " + getPeerAddress());
            peerStore.setAddress(getPeerAddress());
        }
        try {
            BluetoothProvider.init(socket,
                    socket.getInputStream(),
                    socket.getOutputStream(),
                    this);
            iapTransport = new IapTransport();
            // The connection is not complete here: the state becomes STATE_CONNECTED only in
            // startIapTransport.
            iapTransport.connect();
        } catch (IOException e) {
            Log.e("IosBluetoothServer", "Failed to get bluetooth sockets", e);
            onConnectionLost();
        }
    }
    /**
     * If the transport cannot open its streams, this is handled like a failed attempt, so it is
     * counted and retried.
     */
    public void startIapTransport() {
        try {
            iapTransport.start();
            iapTransport.setOnReadStreamListener(this);
            setState(Channel.State.STATE_CONNECTED);
            // Clears the flag so that later start() calls dial the stored peer again.
            Settings.Global.putInt(context.getContentResolver(), "disconnect_iap", 0);
        } catch (IOException e) {
            Log.e("IosBluetoothServer", "Failed to open streams", e);
            onConnectionEstablished();
        }
    }

    /**
     * Waits 20 seconds for each of the first 45 failures, then 60 seconds: the 46th consecutive
     * failure gives retryCount 46 and a 60000 ms delay.
     */
    @Override
    public void onConnectionEstablished() {
        retryCount++;
        stop();
        long delay;
        if(retryCount > 45) {
            delay = 60000;
        } else {
            delay = 20000;
        }
        scheduleRetry(delay);
        Log.i("IosBluetoothServer", "retryCount="+retryCount+" delay="+delay);
    }

    @Override
    public void onConnectionLost() {
        // A lost connection retries after a fixed 5 seconds and leaves retryCount unchanged.
        stop();
        scheduleRetry(5000);
    }

    @Override
    public boolean send(byte[] envelopeBytes, Node channel) {
        if (iapTransport != null) {
            // The result of sendTo is not checked; true means only that the bytes were handed to
            // the transport.
            iapTransport.sendTo(envelopeBytes);
            return true;
        }

        return false;
    }

    @Override
    public boolean flush() {
        return true;
    }

    @Override
    public void connect(String paramString) {
        Log.w("IosBluetoothServer", "should never be called!");
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so only the
     * newest retry fires; ELAPSED_REALTIME alarms do not wake a sleeping device and are delivered
     * once it is awake.
     */
    private void scheduleRetry(long delay) {
        Intent intent = new Intent("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER");
        PendingIntent pIntent = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                pIntent);

    }
    /**
     * Listeners are removed before cancel so callbacks from a thread being cancelled do not reach
     * this object.
     */
    private void stopAcceptThread() {
        Log.i("IosBluetoothServer", "stop accept thread");
        if (acceptThread != null) {
            acceptThread.removeListener((Channel.SocketListener) this);
            acceptThread.removeListener((Channel.ConnectionEstablishedListener) this);
            acceptThread.cancel();
            acceptThread = null;
            Log.i("IosBluetoothServer", "accept thread stopped");
        }
    }
    private void stopConnectThread() {
        Log.i("IosBluetoothServer", "stop connect thread");
        if (connectThread != null) {
            connectThread.removeListener((Channel.SocketListener) this);
            connectThread.removeListener((Channel.ConnectionEstablishedListener) this);
            connectThread.cancel();
            connectThread = null;
            Log.i("IosBluetoothServer", "connect thread stopped");
        }
    }
    private void stopAllThreads() {
        stopAcceptThread();
        stopConnectThread();
    }

}
