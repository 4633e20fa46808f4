/*
 * Drives the phone side of pairing with a watch over Bluetooth. It bonds with the device given in
 * the arguments, then polls until the companion service reports a nearby node whose stored
 * connection configuration matches that device, and reports the outcome to the host activity
 * through StateCallback. Bond-state broadcasts become messages on EventHandler; messages sent
 * while the fragment is paused are held and replayed on resume. Once bonded, onPaired starts
 * CheckHandler on its own thread, which re-checks every five seconds, rewrites the connection
 * configuration while not connected and shows a timeout dialog after repeated failures. A node
 * listener, registered when the API client connects, gives a second success path through
 * onPeerConnected.
 */
package com.torsazo.wear.companion.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import companion.misc.ConfirmDialog;
import companion.misc.BluetoothBondHelper;
import companion.misc.BluetoothNotifier;
import companion.misc.ConnectedResult;
import companion.misc.LogManager2;
import companion.misc.Node;
import companion.misc.SettingsStore;
import companion.misc.StatusResult;

/**
 * Connect to the device.
 */
public class ConnectDeviceFragment extends Fragment implements
        TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener,
        OnPairListener, ConnectedResult.NodeListener {
    private static final String TAG = "ConnectDeviceFragment";
    /**
     * Caps how many times a BOND_NONE broadcast after bonding began triggers another createBond
     * round; each round itself makes up to ten attempts.
     */
    private static final int MAX_BOND_RETRY_COUNT = 3;
    /**
     * Bundle key carrying mBondingStarted across recreation, written in onSaveInstanceState and
     * read in the disableConnection callback of onCreate.
     */
    private static final String EXTRA_BONDING_STARTED = "bonding_started";
    private TorsazoApiClient mApiClient;
    private StateCallback mStateCallback;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Address of the device being paired; broadcasts for any other device, or arriving before
     * onCreate sets this, fail the address check and are ignored.
     */
    private String mPairingAddress;
    private static final IntentFilter BOND_ACTION_FILTER =
            new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    private BroadcastReceiver mBondActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !device.getAddress().equals(mPairingAddress)) {
                    return;
                }
                LogManager2.logMessage(TAG, "Receive the state : "
                        + newState + " bondingStarted " + mBondingStarted +
                        ", bondRetryCount = " + mBondRetryCount);
                // Example: a failed bond gives BONDING, which marks bonding started, then NONE,
                // which starts retry round one; after three such rounds mBondRetryCount is 3 and
                // the next NONE reports failure.
                switch (newState) {
                    case BluetoothDevice.BOND_NONE:
                        // We may receive an intent that the device bonds before we create
                        // bond, so only handle bond state is none that we start pairing.
                        if (mBondingStarted) {
                            if (mBondRetryCount < MAX_BOND_RETRY_COUNT) {
                                try {
                                    // createBond blocks this callback for up to about five seconds
                                    // while it retries.
                                    if (!createBond(device)) {
                                        onPairFailure(device);
                                    }
                                } catch (InterruptedException ex) {
                                    LogManager2.logError(TAG, "onReceive InterruptedException", ex);
                                }
                                // Counted even when the round failed and a failure was already
                                // sent, so each round uses up one of the three retries.
                                mBondRetryCount++;
                            } else {
                                onPairFailure(device);
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // Routed through send so a bond completing while paused is delivered as
                        // MSG_PAIRED on resume instead of being lost.
                        Message message = mHandler.obtainMessage(MSG_PAIRED);
                        message.obj = device;
                        send(message);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        // Only after this does a later BOND_NONE count as a failed attempt rather
                        // than a stale state.
                        mBondingStarted = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // Sends MSG_PAIR_FAILURE carrying the device so onPair can hand it to
        // StateCallback.pairFail, with the same pause buffering as success.
        private void onPairFailure(BluetoothDevice device) {
            Message message = mHandler.obtainMessage(MSG_PAIR_FAILURE);
            message.obj = device;
            send(message);
        }
    };

    /**
     * Bond retry count.
     */
    private int mBondRetryCount = 0;
    /**
     * Whether bonding has started.
     */
    private boolean mBondingStarted = false;
    private static final int MSG_PAIRED = 0;
    private static final int MSG_PAIR_FAILURE = 1;
    /**
     * Built during construction with this fragment as OnPairListener, so it uses the looper of the
     * constructing thread and passes every message to onPair.
     */
    private Handler mHandler = new EventHandler(this);
    /**
     * Holds one message posted while paused; a second one overwrites the first, so only the latest
     * bond outcome is replayed.
     */
    private Message mMessageOnResume = null;
    private boolean mPaused = false;
    /**
     * Volatile because onDestroy sets it while CheckHandler reads it on its own thread to stop
     * polling.
     */
    private volatile boolean mDestroyed = false;
    private CheckHandler mCheckHandler;
    /**
     * Set on first display and never cleared, so the timeout dialog appears at most once per
     * fragment instance.
     */
    private boolean mHasShowTimeoutDialog;
    private ConfirmDialog mTimeoutDialog;

    public ConnectDeviceFragment() {
        // Each fragment starts its own thread for CheckHandler, so its awaits of up to ten seconds
        // per check block that thread rather than the caller's; onDestroy quits it.
        HandlerThread thread = new HandlerThread(CheckHandler.class.getSimpleName());
        thread.start();
        mCheckHandler = new CheckHandler(thread.getLooper(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StateCallback, otherwise this cast throws
        // ClassCastException.
        mStateCallback = (StateCallback) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiClient = new TorsazoApiClient.Builder(getActivity())
                .addApi(SettingsStore.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connection completes asynchronously; onConnected then registers this fragment as a node
        // listener.
        mApiClient.connect();
        // make sure the bluetooth device is pairing.
        String address = getArguments().getString("pair_device_address");
        BluetoothDevice btDevice = getArguments().getParcelable("pair_device_data");
        // Registered before any createBond call so bond-state broadcasts for this pairing are
        // seen; unregistered in onDestroy.
        getActivity().registerReceiver(mBondActionReceiver, BOND_ACTION_FILTER);
        if (btDevice == null) {
            // Falls back to looking the device up by the address argument when no device parcel
            // was supplied.
            btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        new DevicePref(getActivity()).saveDevice(btDevice);
        mPairingAddress = btDevice.getAddress();
        // show in connecting device title
        if (!TextUtils.isEmpty(btDevice.getName())) {
            mStateCallback.setDeviceName(btDevice.getName());
        }
        // Connect to the device must turn off the bluetooth connection with watch, if
        // connection is exist.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            // An already bonded device skips bonding and goes straight to the connection check.
            LogManager2.logMessage(TAG, "Bluetooth device state is bonded, call onPaired.");
            onPaired(btDevice);
        } else {
            LogManager2.logMessage(TAG, "Will disable connection then createBond.");
            final BluetoothDevice pairingDevice = btDevice;
            // Bonding starts only inside the result callback, and it proceeds whether or not
            // disableConnection succeeded.
            SettingsStore.PAIRING_FLAGS.disableConnection(TorsazoClient.getInstance())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status != null && status.isSuccess()) {
                                LogManager2.logMessage(TAG, "disableConnection success");
                            }
                            try {
                                // A fragment recreated after bonding had begun reads the saved
                                // flag and does not call createBond again; the bond receiver
                                // carries the flow on from there.
                                mBondingStarted = savedInstanceState != null &&
                                        savedInstanceState.getBoolean(EXTRA_BONDING_STARTED);
                                LogManager2.logFormat(TAG, "Pairing with %s, bondingStarted = %b",
                                        pairingDevice.getAddress(), mBondingStarted);
                                if (!mBondingStarted) {
                                    if (!createBond(pairingDevice)) {
                                        // Reported directly rather than through send, so this
                                        // failure is not held back while paused.
                                        mStateCallback.pairFail(pairingDevice);
                                    }
                                }
                            } catch (Exception e) {
                                LogManager2.logError(TAG,
                                        "Recovery to connect to device fragment fails.", e);
                            }
                        }
                    });
        }
    }

    /**
     * Creates a bond with the device, trying up to 10 times.
     *
     * @param device The device you get.
     * @return Whether succeed.
     * @throws InterruptedException
     */
    @SuppressLint("NewApi")
    private boolean createBond(BluetoothDevice device) throws InterruptedException {
        LogManager2.logMessage(TAG, "createBond, bondState = " + device.getBondState());
        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            BluetoothBondHelper.cancelBond(device);
        }
        // Up to ten createBond calls, each failure followed by a 500 ms sleep, so a device that
        // never accepts costs about five seconds; the log after the first call shows count 9
        // because of the post-decrement.
        int count = 10;
        boolean bond = false;
        while (count-- > 0 && !bond) {
            bond = device.createBond();
            LogManager2.logFormat(TAG, "count = %d, createBond = %b", count, bond);
            if (!bond) {
                Thread.sleep(500);
            }
        }
        return bond;
    }

    @Override
    public void onDestroy() {
        // Set first so a CheckHandler message that is running or queued sees the fragment as gone.
        mDestroyed = true;
        mApiClient.disconnect();
        getActivity().unregisterReceiver(mBondActionReceiver);
        // Drops the pending recheck before the looper is quit.
        mCheckHandler.removeCallbacksAndMessages(null);
        mCheckHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_connecting_to_device, container, false);
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays at most one bond outcome that send held while the fragment was paused.
        if (mMessageOnResume != null) {
            mMessageOnResume.sendToTarget();
            mMessageOnResume = null;
        }
        mPaused = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate of a recreated fragment skip a second createBond.
        outState.putBoolean(EXTRA_BONDING_STARTED, mBondingStarted);
    }

    static class CheckHandler extends Handler {

        /**
         * Failed checks allowed before the first timeout dialog: with the first check at one
         * second and five-second spacing, the seventh failed check, about 31 seconds in plus await
         * time, shows it.
         */
        private static final int MAXIMUM_RETYR_TIME = 6;
        /**
         * Weak so the looper thread's queued messages do not keep a destroyed fragment reachable.
         */
        WeakReference<ConnectDeviceFragment> mConnectToDeviceFragment;
        int count = MAXIMUM_RETYR_TIME;

        CheckHandler(Looper looper, ConnectDeviceFragment connectToDeviceFragment) {
            super(looper);
            this.mConnectToDeviceFragment = new WeakReference<ConnectDeviceFragment>(
                    connectToDeviceFragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ConnectDeviceFragment connectToDeviceFragment =
                    mConnectToDeviceFragment.get();
            // Returning here posts no further message, so the polling loop ends.
            if (connectToDeviceFragment == null || connectToDeviceFragment.mDestroyed) {
                return;
            }
            TorsazoApiClient apiClient = TorsazoClient.getInstance(connectToDeviceFragment.getActivity());
            ConnectedResult.Result result =
                    SettingsStore.NODE_API.getConnectedNodes(apiClient).await(5, TimeUnit.SECONDS);
            // Only the first connected node is examined.
            if (result.getStatus().isSuccess() && !result.getNodes().isEmpty() &&
                    result.getNodes().get(0).isNearby()) {
                StatusResult.Result statusResult =
                        SettingsStore.PAIRING_FLAGS.getConnectionConfig(apiClient)
                                .await(5, TimeUnit.SECONDS);
                if (statusResult.getStatus().isSuccess()) {
                    LogManager2.logMessage(TAG, "mms connect success.");
                    ConnectionConfiguration config = statusResult.getConfiguration();
                    // Success requires getAddress() of the stored configuration to equal this device's
                    // address. Any other outcome falls through to the retry path.
                    if (config.getAddress() != null &&
                            config.getAddress().equals(connectToDeviceFragment.mBluetoothDevice.getAddress())) {
                        LogManager2.logMessage(TAG, "mms getAddress success.");
                        final Activity activity = connectToDeviceFragment.getActivity();
                        if (activity != null) {
                            TransmitionClient.getInstance().setIsConnected(true);
                            BluetoothNotifier.showNotification(1, null);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (connectToDeviceFragment.mStateCallback != null) {
                                        connectToDeviceFragment.mStateCallback.pairSuccess();
                                        LogManager2.logMessage(TAG, "pairSuccess");
                                    }
                                }
                            });
                        }
                        // Returns without scheduling another check, so polling stops after
                        // success.
                        return;
                    }
                }
            }
            // Try to connect every 5 seconds, unless you are pause.
            if (!connectToDeviceFragment.mPaused) {
                // The configuration push is skipped while paused, but the check itself keeps
                // rescheduling and counting toward the timeout.
                ConnectionConfiguration config = new ConnectionConfiguration(
                        connectToDeviceFragment.mBluetoothDevice.getName(),
                        connectToDeviceFragment.mBluetoothDevice.getAddress(),
                        1, 5002,
                        true);
                SettingsStore.PAIRING_FLAGS.setConnectionConfig(apiClient, config);
                LogManager2.logMessage(TAG, "Set config to connect to " +
                        connectToDeviceFragment.mBluetoothDevice.getName());
            }
            if (count > 0) {
                --count;
            } else {
                // Resetting to 2 makes every third later failure try the dialog again, but the
                // flag in showTimeoutDialog lets it appear only once.
                count = 2;
                final Activity hostActivity = connectToDeviceFragment.getActivity();
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectToDeviceFragment.showTimeoutDialog();
                        }
                    });
                }
            }
            // The next check runs five seconds after this one finishes, not after it started.
            sendEmptyMessageDelayed(0, 5000);
            super.handleMessage(msg);
        }
    }

    private void showTimeoutDialog() {
        // Also skipped while a previous dialog is still showing.
        if (!mHasShowTimeoutDialog && (mTimeoutDialog == null || !mTimeoutDialog.isShowing())) {
            mHasShowTimeoutDialog = true;
            mTimeoutDialog = new ConfirmDialog(getActivity());
            mTimeoutDialog.setTitleAndContent(R.string.pair_time_out_title,
                    R.string.pair_time_out_content);
            mTimeoutDialog.setConfirmText(getString(R.string.pair_time_out_confirm));
            mTimeoutDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onCancel() {
                    // DO NOTHING.
                }

                @Override
                public void onSubmit() {
                    // Close the dialog
                    mTimeoutDialog.dismiss();
                }
            });
            mTimeoutDialog.show();
        }
    }

    private void onPaired(BluetoothDevice device) {
        LogManager2.logMessage(TAG, "onPaired(). mms start connect");
        // Must be stored before the first check one second later, since CheckHandler reads its
        // name and address.
        mBluetoothDevice = device;
        // wait for 1000 ms to check if already connected
        mCheckHandler.sendEmptyMessageDelayed(0, 1000);
        BluetoothNotifier.showNotification(0, device.getName());
    }

    /**
     * Defers delivery while paused so onPair does not act between onPause and onResume.
     */
    private void send(Message message) {
        if (mPaused) mMessageOnResume = message;
        else message.sendToTarget();
    }

    @Override
    public void onPair(Message msg) {
        switch (msg.what) {
            case MSG_PAIRED:
                onPaired((BluetoothDevice) msg.obj);
                break;
            case MSG_PAIR_FAILURE:
                mStateCallback.pairFail((BluetoothDevice) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        LogManager2.logMessage(TAG, "onPeerConnected()");
        // A nearby peer counts as success at once, apart from CheckHandler, so pairSuccess can be
        // called from here and from the check loop.
        if (node.isNearby()) {
            LogManager2.logMessage(TAG, "isNearby pairSuccess");
            mStateCallback.pairSuccess();
        } else {
            // If it is not nearby, set a bluetooth connection config for the device.
            if (mBluetoothDevice != null) {
                // Uses the same fixed arguments as CheckHandler, but through this fragment's own
                // API client.
                ConnectionConfiguration config = new ConnectionConfiguration(
                        mBluetoothDevice.getName(), mBluetoothDevice.getAddress(),
                        1, 5002,
                        true);
                SettingsStore.PAIRING_FLAGS.setConnectionConfig(mApiClient, config);
                LogManager2.logMessage(TAG, "is not nearby, Set config to connect to " +
                        mBluetoothDevice.getName());
            }
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Node events reach onPeerConnected only after this registration, so none arrive before
        // the client connects.
        SettingsStore.NODE_API.addNodeListener(mApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Event handler.
     */
    final static class EventHandler extends Handler {
        /**
         * A null listener makes every message a no-op.
         */
        private OnPairListener mListener = null;

        public EventHandler(OnPairListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                mListener.onPair(msg);
            }
        }
    }
}
