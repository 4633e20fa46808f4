/*
 * Process-wide sender for data-layer messages, and also the switch that starts and stops media
 * control with the connection. DataLayerListenerService calls setIsConnected on peer connect and
 * disconnect. All send overloads funnel into the three-argument form.
 */
package com.torsazo.watch;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;

import java.io.UnsupportedEncodingException;

import companion.misc.SettingsStore;
import companion.misc.MediaControlTransporter;
import companion.misc.Logger2;

public class TransmitionClient {
    /**
     * Node id used by the overloads that take no node id.
     */
    private static final String DEFAULT_NODE = "default_node";
    private static TransmitionClient sInstance = null;
    private static String TAG = "TransmitionClient";
    private boolean mIsConnected;
    private MediaControlTransporter mMediaControlTransporter;

    private TransmitionClient() {
    }

    public static synchronized TransmitionClient getInstance() {
        TransmitionClient transmitionClient;
        // The single instance is created lazily under the class lock.
        synchronized (TransmitionClient.class) {
            if (sInstance == null) {
                sInstance = new TransmitionClient();
            }
            transmitionClient = sInstance;
        }
        return transmitionClient;
    }

    public void setIsConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
        // The transporter is created once and reused; later connects only restart it, and
        // disconnects only stop it.
        if (this.mIsConnected) {
            initPlayController();
        } else {
            unInitPlayController();
        }
    }

    public boolean isConnected() {
        return this.mIsConnected;
    }

    public void sendAction(String action) {
        // The body is a one-byte array holding 0, so the path alone carries the action.
        sendMessage(action, new byte[1]);
    }

    public void sendMessage(String path, String data) {
        try {
            // Every Java platform supports UTF-8, so the catch branch only logs and drops the
            // message.
            sendMessage(path, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger2.log(TAG, "UnsupportedEncodingException", e);
        }
    }

    public void sendMessage(String path, byte[] data) {
        sendMessage(DEFAULT_NODE, path, data);
    }

    public void sendMessage(String nodeId, String path, byte[] data) {
        if (Logger2.isDebugEnabled()) {
            // Null data is logged as length 0 and is still passed on.
            int length = data == null ? 0 : data.length;
            Logger2.log(TAG, String.format("sendMessage() path: %s;data.length: %s", new Object[]{path, Integer.valueOf(length)}));
        }
        // The message is sent whether or not mIsConnected is set.
        SettingsStore.MESSAGE_API.sendMessage(TorsazoClient.getInstance(), nodeId, path, data);
    }

    private void initPlayController() {
        if (this.mMediaControlTransporter == null) {
            this.mMediaControlTransporter = new MediaControlTransporter(CompanionApplication.getInstance());
        }
        this.mMediaControlTransporter.start();
    }

    private void unInitPlayController() {
        if (this.mMediaControlTransporter != null) {
            this.mMediaControlTransporter.stop();
        }
    }
}
