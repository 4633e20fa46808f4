package com.torsazo.wear.ble;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the client of the watch's BLE companion link (a device service that an iPhone-paired
 * watch talks through; PushService listens to it for forwards from iOS). A plain stand-in: this
 * phone has no such link, so the companion is never connected and no event ever comes.
 */
public class BleServiceClient {

    /** The link's events. */
    public interface BleListener {
        void onInitialStatus(boolean connected, boolean nearby);

        void onCompanionConnected();

        void onCompanionDisconnected();

        void onMessageReceived(String path, byte[] payload);
    }

    private final List<BleListener> listeners = new CopyOnWriteArrayList<>();

    public BleServiceClient(Context context) {
    }

    public void addListener(BleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BleListener listener) {
        listeners.remove(listener);
    }

    public boolean isCompanionConnected() {
        return false;
    }

    public void close() {
        listeners.clear();
    }
}
