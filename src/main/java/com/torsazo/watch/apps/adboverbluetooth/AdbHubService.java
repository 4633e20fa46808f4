/*
 * Bridges a local socket at "/adb-hub" and an RFCOMM socket to the configured bonded Bluetooth
 * device, copying bytes in both directions. While the service runs, PipeControlThread loops: it
 * opens both sockets in parallel threads, then runs one copy thread per direction until a transfer
 * fails, which closes everything and starts the next round. The AtomicReference socket fields are
 * the shared state, and broadcastState publishes from them whether each side is connected. The
 * service stops itself when the adb setting turns off, and onDestroy clears the running flag
 * before closing everything so no thread reconnects.
 */
package com.torsazo.watch.apps.adboverbluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.companion.TorsazoClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import companion.misc.SettingsStore;
import companion.misc.StatusResult;
import companion.misc.Logger2;
import companion.misc.StreamPipe;
import companion.misc.StreamCloser;
import companion.misc.AdbUtils;

public class AdbHubService extends Service {
    private static final String LOCAL_ADDRESS = "/adb-hub";
    private static final String TAG = "AdbHubService";
    /**
     * Identifies the RFCOMM service record that the Bluetooth side connects to.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6c6e6276-98a7-4b7f-a691-b95b7771bf7a");
    /**
     * Each socket reference is non-null only while that side is connected; broadcastState derives
     * its flags from them, and closeAll clears them before closing.
     */
    private AtomicReference<BluetoothSocket> btSocket;
    private Context context;
    private ContentObserver adbObserver;
    /**
     * Serializes closeAll, which both copy threads and onDestroy can call.
     */
    private Object closeLock;
    /**
     * Published so that closeAll can unblock a thread waiting in accept.
     */
    private AtomicReference<LocalServerSocket> localServerSocket;
    private AtomicReference<LocalSocket> localSocket;
    /**
     * Collects the streams opened by the connect threads so that closeAll can close them together.
     */
    private StreamCloser pipeManager;
    private boolean running;
    /**
     * Guards running, which the control, connect and copy threads all poll.
     */
    private Object stateLock;

    public AdbHubService() {
        this.pipeManager = new StreamCloser();
        this.stateLock = new Object();
        this.btSocket = new AtomicReference<>();
        this.localServerSocket = new AtomicReference<>();
        this.localSocket = new AtomicReference<>();
        this.closeLock = new Object();
        this.running = false;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "on create start.");
        this.context = getApplicationContext();
        // The flag is set before the control thread starts, because its loop checks the flag first
        // and would otherwise exit at once.
        setRunning(true);
        new PipeControlThread().start();
        // The Handler is built on the thread running onCreate, so onChange is delivered on that
        // thread's looper.
        this.adbObserver = createAdbObserver();
        // Watches only the adb_enabled global setting, not descendant URIs.
        this.context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("adb_enabled"), false, this.adbObserver);
        // Announces running true with neither side connected yet.
        broadcastState();
    }

    private void setRunning(boolean running) {
        synchronized (this.stateLock) {
            this.running = running;
        }
    }

    private boolean isRunning() {
        synchronized (this.stateLock) {
            return this.running;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "on start command start.");
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy start.");
        this.context.getContentResolver().unregisterContentObserver(this.adbObserver);
        // The flag is cleared before closeAll so the control and copy loops exit instead of
        // opening new sockets after the old ones close.
        setRunning(false);
        closeAll();
        broadcastState();
    }

    private void closeAll() {
        synchronized (this.closeLock) {
            Log.d(TAG, "close everything start.");
            LocalSocket local = this.localSocket.get();
            LocalServerSocket ss = this.localServerSocket.get();
            if (ss != null) {
                if (local == null) {
                    // Connect to the server socket so that a pending accept() returns
                    try {
                        local = new LocalSocket();
                        Log.d(TAG, "close server socket, address = " + ss.getLocalSocketAddress().getName());
                        local.connect(ss.getLocalSocketAddress());
                    } catch (IOException e) {
                        Log.w(TAG, "failed to connect server socket.", e);
                    }
                }
                try {
                    Log.d(TAG, "before close server socket.");
                    ss.close();
                    Log.d(TAG, "after close server socket.");
                } catch (IOException e) {
                    Log.w(TAG, "close local server socket failed.", e);
                }
            }
            // This also closes the throwaway socket created above to wake accept.
            if (local != null) {
                try {
                    // The reference is cleared before close, so any state broadcast afterwards
                    // reports the side as disconnected and a second closeAll skips it.
                    this.localSocket.set(null);
                    local.close();
                } catch (IOException e) {
                    Log.w(TAG, "close BT socket failed.", e);
                }
            }
            BluetoothSocket bluetoothSocket = this.btSocket.get();
            if (bluetoothSocket != null) {
                try {
                    this.btSocket.set(null);
                    bluetoothSocket.close();
                } catch (IOException e) {
                    Log.w(TAG, "close BT socket failed.", e);
                }
            }
            // Closes the streams registered by the connect threads.
            this.pipeManager.closeAll();
            // This runs inside closeLock, so the published state reflects the full teardown.
            broadcastState();
        }
    }

    // Synchronized: the connect threads both call it, and a state read before the other
    // thread's change must not be sent after the state that includes it.
    private synchronized void broadcastState() {
        boolean serviceRunning = isRunning();
        boolean hostConnected = this.localSocket.get() != null;
        boolean targetConnected = this.btSocket.get() != null;
        Intent intent = new Intent("com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED");
        intent.putExtra("service_running", serviceRunning);
        intent.putExtra("host_connected", hostConnected);
        intent.putExtra("target_connected", targetConnected);
        // The broadcast is sticky, so a receiver registered later still gets the latest state.
        sendStickyBroadcast(intent);
    }

    private ContentObserver createAdbObserver() {
        return new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Fires on any adb_enabled change; the service stops only when AdbUtils reports
                // adb as disabled.
                if (!AdbUtils.isAdbEnabled(AdbHubService.this.context)) {
                    AdbHubService.this.stopSelf();
                }
            }
        };
    }

    /**
     * Drives the connect-then-copy cycle; the four thread fields hold the current round's workers.
     */
    class PipeControlThread extends Thread {
        private Thread btConnectThread;
        private Thread btToUdThread;
        private Thread udAcceptThread;
        private Thread udToBtThread;

        public PipeControlThread() {
            super("PipeControlThread");
        }

        public void run() {
            Log.d(AdbHubService.TAG, "PipeControlThread run start.");
            // Each round connects whichever side has no socket and reuses any side that is still
            // set.
            while (AdbHubService.this.isRunning()) {
                Log.d(AdbHubService.TAG, "PipeControlThread loop start.");
                createSockets();
                // The flag is checked again because onDestroy may have run while this round was
                // connecting.
                if (!AdbHubService.this.isRunning()) {
                    break;
                }
                runPipes();
                Log.d(AdbHubService.TAG, "PipeControlThread loop finish.");
            }
            Log.d(AdbHubService.TAG, "PipeControlThread run finish.");
        }

        private void createSockets() {
            Log.d(AdbHubService.TAG, "createSockets start");
            // Reuses a connected Bluetooth socket, otherwise connects a new one; a null result
            // means no matching device and ends this side for the round without a pause.
            this.btConnectThread = new Thread(new Runnable() {
                public void run() {
                    if (AdbHubService.this.isRunning()) {
                        Log.d(AdbHubService.TAG, "before create BT connect socket.");
                        try {
                            BluetoothSocket socket = AdbHubService.this.btSocket.get();
                            if (socket == null) {
                                socket = PipeControlThread.this.connectBluetoothSocket();
                            }
                            if (socket != null) {
                                // A reused socket has its streams added again each round.
                                AdbHubService.this.pipeManager.add(socket.getInputStream());
                                AdbHubService.this.pipeManager.add(socket.getOutputStream());
                                AdbHubService.this.broadcastState();
                            }
                        } catch (IOException e) {
                            Log.w(AdbHubService.TAG, "accept BT socket failed.", e);
                            // Sleeps one second before this thread ends, so repeated failures do
                            // not retry in a tight loop.
                            PipeControlThread.this.pauseBeforeRetry();
                        }
                    }
                }
            }, "AdbHubService-BtConnectThread");
            this.udAcceptThread = new Thread(new Runnable() {
                public void run() {
                    if (AdbHubService.this.isRunning()) {
                        Log.d(AdbHubService.TAG, "before create socket.");
                        try {
                            LocalSocket socket = AdbHubService.this.localSocket.get();
                            if (socket == null) {
                                // Blocks until a client connects or closeAll wakes it; a rejected
                                // client yields null.
                                socket = PipeControlThread.this.acceptLocalSocket();
                            }
                            if (socket != null) {
                                AdbHubService.this.pipeManager.add(socket.getInputStream());
                                AdbHubService.this.pipeManager.add(socket.getOutputStream());
                                AdbHubService.this.broadcastState();
                            }
                        } catch (IOException e) {
                            Log.w(AdbHubService.TAG, "accepted BT socket failed.", e);
                            PipeControlThread.this.pauseBeforeRetry();
                        }
                    }
                }
            }, "AdbHubService-UdAcceptThread");
            this.btConnectThread.start();
            this.udAcceptThread.start();
            // Both threads must finish before the pipes run, so each round waits for the slower
            // side.
            try {
                this.btConnectThread.join();
                this.udAcceptThread.join();
            } catch (InterruptedException e) {
                // An interrupt skips the remaining join, and the pipes then start with whatever
                // sockets are set.
                Log.w(AdbHubService.TAG, "interrupted", e);
            }
        }

        private LocalSocket acceptLocalSocket() throws IOException {
            // A new server socket is made each round; it serves one accept and is closed right
            // after.
            LocalServerSocket local = new LocalServerSocket(AdbHubService.LOCAL_ADDRESS);
            AdbHubService.this.localServerSocket.set(local);
            Logger2.log(AdbHubService.TAG, "before LocalServerSocket.accept().");
            LocalSocket currentSocket = local.accept();
            Logger2.log(AdbHubService.TAG, "after LocalServerSocket.accept().");
            // Access is decided by the peer's kernel-reported credentials, checking the uid only.
            int uid = currentSocket.getPeerCredentials().getUid();
            // Only root (0) and shell (2000) may use the hub
            if (!(uid == 0 || uid == 2000)) {
                Logger2.log(AdbHubService.TAG, "Rejecting LocalSocket connection. UID " + uid + " is not root or shell.");
                currentSocket.close();
                currentSocket = null;
            }
            // Closing after one accept means at most one host connection exists per round.
            local.close();
            // The reference is set even when null, so a rejected client leaves the host side
            // disconnected and the next round accepts again.
            AdbHubService.this.localSocket.set(currentSocket);
            AdbHubService.this.broadcastState();
            return currentSocket;
        }

        private BluetoothSocket connectBluetoothSocket() throws IOException {
            BluetoothDevice device = findConfiguredDevice();
            if (device == null) {
                Log.d(AdbHubService.TAG, "connected bluetooth device is null.");
                return null;
            }
            BluetoothSocket currentSocket = null;
            try {
                // Creates an RFCOMM client socket to the service record with SERVICE_UUID on the
                // device.
                currentSocket = device.createRfcommSocketToServiceRecord(AdbHubService.SERVICE_UUID);
            } catch (Exception e) {
                Log.w(AdbHubService.TAG, "create socket failed.", e);
            }
            try {
                Log.d(AdbHubService.TAG, "connected start.");
                currentSocket.connect();
                // The socket is published only after connect succeeds, so the copy threads never
                // see a socket that is not yet connected.
                AdbHubService.this.btSocket.set(currentSocket);
                Log.d(AdbHubService.TAG, "connected finish.");
            } catch (RuntimeException | IOException re) {
                // Any failure closes the socket and is rethrown as IOException, which the connect
                // thread handles with a pause.
                try {
                    currentSocket.close();
                } catch (Exception ex) {
                    Log.w(AdbHubService.TAG, "close BT socket failed.", ex);
                }
                throw new IOException("connect bluetooth socket exception", re);
            }
            AdbHubService.this.broadcastState();
            return currentSocket;
        }

        private void pauseBeforeRetry() {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                Log.w(AdbHubService.TAG, "pause err ", e);
            }
        }

        private BluetoothDevice findConfiguredDevice() {
            // await() blocks this connect thread until the config result arrives.
            StatusResult.ConfigResult status = SettingsStore.CONFIG_API.getConfig(TorsazoClient.getInstance()).await();
            String address = null;
            if (status.getStatus().isSuccess()) {
                address = status.getConfig().getAddress();
            } else {
                Log.w(AdbHubService.TAG, "get config failed.");
            }
            // An empty address, whether from a failed request or an empty config, means no device,
            // so no Bluetooth side connects this round.
            if (TextUtils.isEmpty(address)) {
                return null;
            }
            // Only already bonded devices are matched, by exact address string.
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (address.equals(device.getAddress())) {
                    Log.d(AdbHubService.TAG, "match device = " + device);
                    return device;
                }
            }
            return null;
        }

        private void runPipes() {
            // Both sockets are read once at the start; if either is null, both copy threads return
            // at once and the next round connects the missing side.
            this.udToBtThread = new Thread(new Runnable() {
                public void run() {
                    LocalSocket local = AdbHubService.this.localSocket.get();
                    BluetoothSocket bt = AdbHubService.this.btSocket.get();
                    if (local != null && bt != null) {
                        try {
                            InputStream localIs = local.getInputStream();
                            OutputStream btOs = bt.getOutputStream();
                            // Copies host to Bluetooth through a 1024-byte buffer.
                            StreamPipe pipe = new StreamPipe("AdbHubServiceUdToBt", new byte[1024], localIs, btOs);
                            // The loop stops only on a transfer error or when running is cleared,
                            // and a cleared flag is seen only after the current transfer returns.
                            while (AdbHubService.this.isRunning()) {
                                pipe.transfer();
                            }
                        } catch (IOException e) {
                            // A failure in either direction tears down both sockets, which also
                            // ends the other direction's blocked transfer.
                            AdbHubService.this.closeAll();
                            Log.w(AdbHubService.TAG, "run UdToBtThread failed.", e);
                        }
                    }
                }
            }, "AdbHubService-UdToBtThread");
            this.btToUdThread = new Thread(new Runnable() {
                public void run() {
                    BluetoothSocket bt = AdbHubService.this.btSocket.get();
                    LocalSocket local = AdbHubService.this.localSocket.get();
                    if (local != null && bt != null) {
                        try {
                            InputStream btIs = bt.getInputStream();
                            OutputStream localOs = local.getOutputStream();
                            // Mirror of the other pipe, copying Bluetooth to host.
                            StreamPipe pipe = new StreamPipe("AdbHubServiceBtToUd", new byte[1024], btIs, localOs);
                            while (AdbHubService.this.isRunning()) {
                                pipe.transfer();
                            }
                        } catch (IOException e) {
                            AdbHubService.this.closeAll();
                            Log.w(AdbHubService.TAG, "run BtToUdThread failed.", e);
                        }
                    }
                }
            }, "AdbHubService-BtToUdThread");
            this.udToBtThread.start();
            this.btToUdThread.start();
            // The round ends only when both directions have stopped.
            try {
                this.udToBtThread.join();
                this.btToUdThread.join();
            } catch (InterruptedException e) {
                Log.w(AdbHubService.TAG, "interrupted", e);
            }
        }
    }
}
