/*
 * Pairs the phone with a chosen watch over Bluetooth, then checks that the companion connection
 * comes up over that bond. pairWithDevice resets state and, unless the device is already bonded,
 * disables the stored connection and then bonds in a CreateBondTask. The registered receiver
 * tracks bond and adapter state and posts each outcome to mEventHandler, which turns a bond into
 * onBonded and adapter changes into listener calls. onBonded starts CheckHandler polling on its
 * own thread until a nearby node and a configuration for the bonded address appear, rewriting the
 * configuration on each miss, and it reports success or timeout; peer-connected events give a
 * second path to success. stop ends one attempt, and release also unregisters the receiver and
 * peer listener.
 */
package com.torsazo.wear.companion.setup;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import companion.misc.BluetoothBondHelper;
import companion.misc.BluetoothNotifier;
import companion.misc.ConnectedResult;
import companion.misc.LogManager2;
import companion.misc.Node;
import companion.misc.SettingsStore;
import companion.misc.StatusResult;

public class BluetoothPairManager implements ConnectedResult.NodeListener {

    private static final String TAG = "BluetoothPairManager";

    /**
     * Message codes 0 to 3 are handled by mEventHandler; MSG_CHECK_CONNECT is handled only by
     * CheckHandler.
     */
    private static final int MSG_PAIRED = 0;
    private static final int MSG_PAIR_FAILURE = 1;
    private static final int MSG_BT_ENABLE = 2;
    private static final int MSG_BT_DISABLE = 3;
    private static final int MSG_CHECK_CONNECT = 4;
    /**
     * With the first attempt this allows four bonding rounds: a BOND_NONE seen at retry count 0, 1
     * and 2 starts a new CreateBondTask, and the fourth BOND_NONE reports failure.
     */
    private static final int MAX_BOND_RETRY_COUNT = 3;

    /**
     * Gates every outcome: start sets it, stop and release clear it, and it is checked before each
     * listener call except the Bluetooth on/off ones.
     */
    private boolean mPairStarted;
    /**
     * Set once the system reports BOND_BONDING, so a later BOND_NONE means a bonding attempt
     * failed rather than one that never began.
     */
    private boolean mBondingStarted;
    private int mBondRetryCount = 0;
    /**
     * The device that finished bonding; null until onBonded, and both the peer path and the check
     * path act only once it is set.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * The device requested in pairWithDevice; bond broadcasts for any other device are ignored.
     */
    private BluetoothDevice mPairingDevice;

    private Context mContext;
    private PairListener mPairListener;

    private CheckHandler mCheckHandler;

    private CreateBondTask mCreateBondTask;

    /**
     * Listen to the message to know current pairing status.
     */
    private Handler mEventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAIRED:
                    onBonded((BluetoothDevice) msg.obj);
                    break;
                case MSG_PAIR_FAILURE:
                    pairFail((BluetoothDevice) msg.obj);
                    break;
                case MSG_BT_ENABLE:
                    bluetoothEnabled();
                    break;
                case MSG_BT_DISABLE:
                    bluetoothDisabled();
                    break;
            }
        }

    };

    /**
     * Listen to the message to know the system bluetooth pairing result.
     */
    private BroadcastReceiver mBondActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                BluetoothDevice device = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogManager2.logMessage(TAG, "Receive the state : " + bondState
                        + " bondingStarted " + mBondingStarted
                        + ", bondRetryCount = " + mBondRetryCount);

                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        // Ignores BOND_NONE from other devices, from before bonding began, and
                        // after the pairing stopped.
                        if (mBondingStarted && mPairStarted && device != null
                                && device.equals(mPairingDevice)) {
                            // Retry bonding a limited number of times before reporting failure.
                            if (mBondRetryCount < MAX_BOND_RETRY_COUNT) {
                                executeCreateBondTask(device);
                                ++mBondRetryCount;
                            } else {
                                onPairResult(MSG_PAIR_FAILURE, device);
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        mBondingStarted = true;
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        onPairResult(MSG_PAIRED, device);
                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {
                    onPairResult(MSG_BT_DISABLE, null);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    onPairResult(MSG_BT_ENABLE, null);
                }
            }
        }

        private void onPairResult(int what, BluetoothDevice device) {
            mEventHandler.obtainMessage(what, device).sendToTarget();
        }

    };

    /**
     * The receiver and peer listener stay registered for the object's life. release undoes both,
     * and nothing registers them again, so an instance is not reusable after release.
     */
    public BluetoothPairManager(Context context, PairListener listener) {
        mContext = context;
        mPairListener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBondActionReceiver, filter);
        SettingsStore.peerManager.addListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onPeerConnected(Node node) {
        LogManager2.logMessage(TAG, "onPeerConnected()");
        // Peer events outside a running pairing, or before bonding completes, are ignored.
        if (mPairStarted && mBluetoothDevice != null) {
            // A nearby peer counts as success at once. Otherwise the bonded device is written as
            // the connection configuration, and CheckHandler keeps polling.
            if (node.isNearby()) {
                LogManager2.logMessage(TAG, "isNearby pairSuccess");
                pairSuccess(mBluetoothDevice);
            } else {
                ConnectionConfiguration config =
                        new ConnectionConfiguration(mBluetoothDevice.getName(),
                                mBluetoothDevice.getAddress(), 1,
                                5002, true);
                SettingsStore.pairingFlagStore.setConfiguration(TorsazoClient.getInstance(), config);
                LogManager2.logMessage(TAG, "is not nearby, Set config to connect to "
                        + mBluetoothDevice.getName());
            }
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
    }

    /**
     * Start the device pairing.
     *
     * @param btDevice The bluetooth device to be paired.
     */
    public void pairWithDevice(final BluetoothDevice btDevice) {
        if (btDevice == null) {
            LogManager2.logMessage(TAG, "Bluetooth device is null.");
            pairFail(null);
            return;
        }

        // start must run before either branch: it resets the flags and creates the CheckHandler
        // that onBonded schedules on.
        mPairingDevice = btDevice;
        start();
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            LogManager2.logMessage(TAG, "Bluetooth device state is bonded, call onBonded.");
            onBonded(btDevice);
        } else {
            LogManager2.logMessage(TAG, "Will disable connection then createBond.");
            // The stored connection is disabled first; bonding starts from the result callback.
            SettingsStore.pairingFlagStore.disableConnection(TorsazoClient.getInstance()).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status != null && status.isSuccess()) {
                                LogManager2.logMessage(TAG, "disableConnection success");
                            }
                            // Bonding starts whether or not disabling succeeded, unless the bond
                            // broadcast shows it has already begun or the pairing was stopped.
                            if (mPairStarted && !mBondingStarted) {
                                executeCreateBondTask(btDevice);
                            }
                        }
                    });
        }
    }

    /**
     * Any CheckHandler from an earlier attempt has its messages dropped and its looper quit before
     * a new thread starts, so each manager runs one checking thread at a time.
     */
    private void start() {
        LogManager2.logMessage(TAG, "start");

        mPairStarted = true;
        mBondingStarted = false;
        mBondRetryCount = 0;
        mBluetoothDevice = null;
        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
            mCheckHandler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("CheckHandler");
        handlerThread.start();
        mCheckHandler = new CheckHandler(handlerThread.getLooper(), this);
    }

    /**
     * Leaves the receiver and peer listener registered, so pairWithDevice can start another
     * attempt later.
     */
    public void stop() {
        LogManager2.logMessage(TAG, "stop");
        mPairStarted = false;
        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
            mCheckHandler.getLooper().quit();
        }
        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }
        cancelCreateBondTask();
    }

    public void release() {
        LogManager2.logMessage(TAG, "release");
        mPairStarted = false;
        mContext.unregisterReceiver(mBondActionReceiver);
        SettingsStore.peerManager.removeListener(TorsazoClient.getInstance(), this);
        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
            mCheckHandler.getLooper().quit();
        }
        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }
        cancelCreateBondTask();
    }

    private void onBonded(BluetoothDevice device) {
        if (mPairStarted) {
            LogManager2.logMessage(TAG, "onBonded(). mms start connect");
            mBluetoothDevice = device;
            // First connection check one second after bonding; CheckHandler reschedules itself
            // from there.
            mCheckHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, 1000);
            BluetoothNotifier.showNotification(0,
                    mBluetoothDevice.getName());
        }
    }

    /**
     * The three outcome methods are synchronized and each calls stop, which clears mPairStarted,
     * so after one outcome is reported the others do nothing until the next start. They are called
     * from both the event thread and the CheckHandler thread.
     */
    private synchronized void pairSuccess(BluetoothDevice device) {
        if (mPairStarted) {
            stop();
            if (mPairListener != null) {
                LogManager2.logMessage(TAG, "pairSuccess");
                mPairListener.onSuccess(device);
            }
        }
    }

    private synchronized void pairFail(BluetoothDevice device) {
        if (mPairStarted) {
            stop();
            if (mPairListener != null) {
                LogManager2.logMessage(TAG, "pairFail");
                mPairListener.onFail(device);
            }
        }
    }

    private synchronized void pairTimeout(BluetoothDevice device) {
        if (mPairStarted) {
            stop();
            if (mPairListener != null) {
                LogManager2.logMessage(TAG, "pairTimeout");
                mPairListener.onTimeout(device);
            }
        }
    }

    private void bluetoothEnabled() {
        if (mPairListener != null) {
            LogManager2.logMessage(TAG, "bluetoothEnabled");
            mPairListener.onBluetoothEnabled();
        }
    }

    /**
     * Stops first, so an attempt in progress ends without onFail or onTimeout; only
     * onBluetoothDisabled is reported.
     */
    private void bluetoothDisabled() {
        stop();

        if (mPairListener != null) {
            LogManager2.logMessage(TAG, "bluetoothDisabled");
            mPairListener.onBluetoothDisabled();
        }
    }

    /**
     * Cancels any running task first, so at most one bond task runs at a time.
     */
    private void executeCreateBondTask(BluetoothDevice device) {
        cancelCreateBondTask();
        mCreateBondTask = new CreateBondTask(device);
        mCreateBondTask.execute();
    }

    private void cancelCreateBondTask() {
        if (mCreateBondTask != null && !mCreateBondTask.isCancelled()) {
            // cancel(true) interrupts the background thread; a pending sleep then throws
            // InterruptedException and ends the retry loop.
            mCreateBondTask.cancel(true);
        }
    }

    /**
     * Create the bond with the device in the background thread.
     */
    class CreateBondTask extends AsyncTask<Void, Void, Boolean> {

        private BluetoothDevice mDevice;

        public CreateBondTask(BluetoothDevice device) {
            mDevice = device;
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean createBond = false;
            if (isCancelled()) {
                return createBond;
            }

            try {
                LogManager2.logMessage(TAG, "createBond, bondState = " + mDevice.getBondState());
                // A bonding already in progress is cancelled before new createBond calls.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    BluetoothBondHelper.cancelBonding(mDevice);
                }

                // Up to ten createBond calls, 500 ms apart, stopping at the first true. True only
                // means bonding was started; its result still arrives through the receiver.
                for (int count = 10; count > 0 && !createBond; --count) {
                    if (isCancelled()) {
                        return false;
                    }
                    createBond = mDevice.createBond();
                    LogManager2
                            .logFormatted(TAG, "count = %d, createBond = %b", count - 1, createBond);

                    if (!createBond) {
                        Thread.sleep(500);
                    }
                }
            } catch (InterruptedException e) {
                LogManager2.logError(TAG, "createBond InterruptedException", e);
            }

            return createBond;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reports failure only when createBond never returned true and the task was not
            // cancelled; a bond that fails later is handled by the receiver.
            if (!isCancelled() && !result) {
                pairFail(mDevice);
            }
        }

    }

    /**
     * The listener which will listen to pairing status changed event.
     */
    public interface PairListener {
        /**
         * To notify the event that we have paired the bluetooth device with the phone and set the
         * wear companion to connect to the bluetooth device successfully.
         */
        public void onSuccess(BluetoothDevice bluetoothDevice);

        /**
         * To notify the event that we have failed to pair the bluetooth device with the phone.
         */
        public void onFail(BluetoothDevice bluetoothDevice);

        /**
         * To notify the event that the bluetooth has turned on.
         */
        public void onBluetoothEnabled();

        /**
         * To notify the event that the bluetooth has turned off.
         */
        public void onBluetoothDisabled();

        /**
         * To notify the event that we have paired the bluetooth device with the phone but we fail
         * to set the wear companion to connect to the bluetooth device in a certain period of time.
         */
        public void onTimeout(BluetoothDevice bluetoothDevice);
    }

    /**
     * Runs on its own HandlerThread, so the awaits below, which block for up to five seconds each,
     * stay off the event thread. It holds the manager weakly, and a message is dropped once the
     * manager is gone or stopped.
     */
    static class CheckHandler extends Handler {

        private static final int MAXIMUM_RETRY_TIME = 6;

        WeakReference<BluetoothPairManager> mBluetoothPairManager;
        /**
         * Misses left before timeout. It counts down from 6 to 0, so the seventh failed check
         * reports timeout, after which it is set to 2.
         */
        int count = MAXIMUM_RETRY_TIME;

        CheckHandler(Looper looper, BluetoothPairManager pairManager) {
            super(looper);
            mBluetoothPairManager = new WeakReference<BluetoothPairManager>(pairManager);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothPairManager pairManager = mBluetoothPairManager.get();
            if (pairManager != null && pairManager.mPairStarted) {
                switch (msg.what) {
                    case MSG_CHECK_CONNECT: {
                        TorsazoApiClient client = TorsazoClient.getInstance(pairManager.mContext);
                        ConnectedResult.Result result =
                                SettingsStore.peerManager.getConnectedNodes(client).await(5,
                                        TimeUnit.SECONDS);
                        // Success needs the first connected node to be nearby and the stored
                        // configuration's address to equal the bonded device's address; only the
                        // first node is checked.
                        if (result.getStatus().isSuccess() && !result.getNodes().isEmpty()) {
                            Node node = result.getNodes().get(0);
                            if (node.isNearby()) {
                                StatusResult.Result configResult =
                                        SettingsStore.pairingFlagStore.getConfiguration(client)
                                                .await(5, TimeUnit.SECONDS);
                                if (configResult.getStatus().isSuccess()) {
                                    LogManager2.logMessage(TAG, "mms connect success.");
                                    ConnectionConfiguration configuration =
                                            configResult.getConfiguration();
                                    if (configuration.getAddress() != null
                                            && configuration.getAddress().equals(
                                                    pairManager.mBluetoothDevice.getAddress())) {
                                        LogManager2.logMessage(TAG, "mms getAddress success.");

                                        TransmitionClient.getInstance().setIsConnected(true);
                                        BluetoothNotifier.showNotification(1, null);
                                        pairManager.pairSuccess(pairManager.mBluetoothDevice);
                                        return;
                                    }
                                }
                            }
                        }
                        // Each miss writes the bonded device as the connection configuration again
                        // and checks again five seconds later.
                        ConnectionConfiguration config =
                                new ConnectionConfiguration(pairManager.mBluetoothDevice.getName(),
                                        pairManager.mBluetoothDevice.getAddress(),
                                        1,
                                        5002, true);
                        SettingsStore.pairingFlagStore.setConfiguration(client, config);
                        LogManager2.logMessage(TAG,
                                "Set config to connect to " + pairManager.mBluetoothDevice.getName());

                        // Ignoring await time, checks at 1, 6, 11, 16, 21 and 26 s after bonding
                        // that miss bring count to 0, and the miss at about 31 s calls
                        // pairTimeout. pairTimeout has by then quit this looper through stop, so
                        // the follow-up message below is not delivered.
                        if (count > 0) {
                            --count;
                        } else {
                            count = 2;
                            pairManager.pairTimeout(pairManager.mBluetoothDevice);
                        }
                        sendEmptyMessageDelayed(MSG_CHECK_CONNECT, 5000);
                        super.handleMessage(msg);
                    }
                    break;
                }
            }
        }
    }
}
