/*
 * Reacts to headset-profile connection changes on the phone. Every change sends the watch two
 * flags in a data request: whether a Bluetooth headset other than the stored connected address is
 * connected, and whether a wired headset is plugged in. When a device goes from connecting to
 * connected, the stored pairing configuration is read asynchronously, and if its address matches
 * that device, BtService is started. BtService waits for a headset profile proxy, then calls the
 * profile's disconnect method by reflection on a worker thread and closes the proxy.
 */
package com.torsazo.wear.companion.setup;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.TorsazoClient;

import java.lang.reflect.Method;

import companion.misc.AppPrefs;
import companion.misc.DataMap;
import companion.misc.DataRequest;
import companion.misc.Logger3;
import companion.misc.SettingsStore;
import companion.misc.StatusResult;

public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothHeadset";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // -1 marks a missing extra; it matches no profile state, so the command then reports
            // no Bluetooth headset.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            sendHeadsetStateCommand(context, state, intent);
            // Despite its name this holds the previous state; together with state it picks out
            // only the connecting-to-connected transition.
            int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            if (state == BluetoothProfile.STATE_CONNECTED && currentState == BluetoothProfile.STATE_CONNECTING) {
                final BluetoothDevice bluetoothDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The lookup completes later on a callback, which captures the device and context
                // as finals.
                SettingsStore.pairingFlagStore.getConfiguration(TorsazoClient.getInstance()).setResultCallback(new ResultCallback<StatusResult.Result>() {
                    @Override
                    public void onResult(StatusResult.Result result) {
                        if (result.getStatus().isSuccess() && result.getConfiguration() != null) {
                            String address = result.getConfiguration().getAddress();
                            Log.d(TAG, "Connect address " + address);
                            // Only the device whose address is in the stored configuration has its
                            // headset link dropped; any other headset stays connected.
                            if (address.equals(bluetoothDevice.getAddress())) {
                                Intent bService = new Intent(context, BtService.class);
                                bService.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                context.startService(bService);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Both flags are 0 or 1. E.g. if a device whose address differs from the stored one connects
     * while nothing is plugged in, the result is btHeadsetState 1 and wiredHeadsetState 0. Any
     * state other than connected, including disconnecting, gives btHeadsetState 0 whatever the
     * device.
     */
    private void sendHeadsetStateCommand(Context context, int profileState, Intent intent) {
        int btHeadsetState = 0;
        int wiredHeadsetState = 0;
        if (BluetoothProfile.STATE_CONNECTED == profileState) {
            String deviceAddress = AppPrefs.getConnectedAddress(context);
            BluetoothDevice bluetoothDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger3.log(TAG, "deviceAddress " + deviceAddress + "   bluetoothDevice.address " +
                    bluetoothDevice.getAddress());
            // A connection from the stored connected address is not counted as a headset.
            if (bluetoothDevice != null && !deviceAddress.equals(bluetoothDevice.getAddress())) {
                btHeadsetState = 1;
            }
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        if (wiredHeadsetOn) {
            wiredHeadsetState = 1;
        }

        // The map is filled between prepare and build, and the built request goes to the shared
        // message sender.
        DataRequest request = DataRequest.create("/incomingcall/incoming_call/headset_state");
        request.prepare();
        DataMap dataMap = request.getData();
        dataMap.putInt("btHeadsetState", btHeadsetState);
        dataMap.putInt("wiredHeadsetState", wiredHeadsetState);
        SettingsStore.messageSender.sendRequest(TorsazoClient.getInstance(), request.build());

    }

    /**
     * Takes the phone's headset profile off the paired watch. Static with a no-argument
     * constructor, so the system can create it from the manifest.
     */
    public static class BtService extends IntentService {

        private BluetoothHeadset mBluetoothHeadset;

        /**
         * Created while the service object is constructed, which Android does on the main thread.
         * It is therefore bound to that looper rather than the IntentService worker, so the
         * polling runnable runs there.
         */
        private Handler handler = new Handler();

        public BtService() {
            super("BtService");
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            // The proxy arrives asynchronously through mProfileListener, so the runnable below
            // polls once a second, while Bluetooth stays enabled, until it has been set.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.HEADSET);
            final BluetoothDevice bluetoothDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mBluetoothHeadset != null) {
                        Log.i(TAG, "close bluetooth");
                        // closeBluetooth sleeps between attempts, so it gets its own thread
                        // instead of blocking the handler's looper.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeBluetooth(bluetoothDevice);
                            }
                        }).start();
                    } else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // Once Bluetooth is off, polling stops and the device is left connected.
                        handler.postDelayed(this, 1000);
                    }
                }
            });
        }

        /**
         * Sets and clears the proxy read by the polling runnable; callbacks for other profiles are
         * ignored.
         */
        private BluetoothProfile.ServiceListener mProfileListener =
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            mBluetoothHeadset = (BluetoothHeadset) proxy;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            mBluetoothHeadset = null;
                        }
                    }
                };

        private void closeBluetooth(BluetoothDevice btDevice) {
            try {
                // "disconnect" is looked up on the proxy's runtime class. If it is missing or
                // throws, the exception is logged and the proxy is still closed afterwards.
                Method disconnect = mBluetoothHeadset.getClass()
                        .getMethod("disconnect", BluetoothDevice.class);
                int i = 0;
                // Retry the hidden disconnect call until it succeeds, at most seven times.
                while (true) {
                    boolean bluetoothState = (Boolean) disconnect.invoke(mBluetoothHeadset, btDevice);
                    // Each attempt is followed by a 100 ms pause, so seven failed attempts take at
                    // least 700 ms.
                    Thread.sleep(100);
                    Log.d(TAG, "disconnect at " + i + " times " + bluetoothState);
                    if (i >= 6 || bluetoothState) {
                        break;
                    }
                    i++;
                }
            } catch (Exception e) {
                Log.e(TAG, "disconnect failed", e);
            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
    }

}
