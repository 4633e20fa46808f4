/*
 * Receives the data layer's callbacks and routes them to the rest of the companion. Data changes
 * go to DataEventDispatcher, and each message goes to both the path-keyed MessageDispatcher and
 * MessageProxyDispatcher. When a peer connects, the service marks TransmitionClient connected,
 * notifies time sync, saves device info, pushes the headset and phone-version data items, and
 * starts location watching and calendar sync. A disconnect reverses the connection flag, location
 * watching and proxy node list. sDisconnectByUser is a one-shot flag that the next disconnect
 * consumes.
 */
package com.torsazo.watch;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.account.BindWechatSportActivity;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.stream.TimeSyncManager;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.msgproxy.MessageProxyDispatcher;
import com.torsazo.wear.msgproxy.server.MmsWearableClient;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import companion.misc.DataChangedEvent;
import companion.misc.DataMap;
import companion.misc.MessageEvent;
import companion.misc.Node;
import companion.misc.DataMapRequest;
import companion.misc.SettingsStore;
import companion.misc.WearableListenerBase;
import companion.misc.StatusResult;
import companion.misc.OldTracker;
import companion.misc.LogManager2;
import companion.misc.StringUtils;
import companion.misc.LocationService2;
import companion.misc.BluetoothNotifier;
import companion.misc.AppPrefs;
import companion.misc.NodeService;

public class DataLayerListenerService extends WearableListenerBase {
    private static final String TAG = "DataLayerService";
    /**
     * The flag is read and cleared in one step on disconnect, so a true value affects only the
     * next trackDisconnect call.
     */
    public static AtomicBoolean sDisconnectByUser = new AtomicBoolean(false);

    public void onCreate() {
        LogManager2.log(TAG, "onCreate");
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDataChanged(DataChangedEvent events) {
        // These are routed by the data item's URI only, and no path-prefix matching happens here.
        DataEventDispatcher.dispatchDataEvent(events, getApplicationContext());
    }

    public void onMessageReceived(MessageEvent messageEvent) {
        LogManager2.log(TAG, "onMessageReceived() path:" + messageEvent.getPath());
        // Both dispatchers see every message; the path-keyed one runs first, synchronously on this
        // callback's thread.
        MessageDispatcher.dispatchMessage(messageEvent, getApplicationContext());
        MessageProxyDispatcher.getInstance(this).onMessageReceived(messageEvent.getSourceNodeId(), messageEvent.getPath(), messageEvent.getData());
    }

    public void onPeerConnected(Node peer) {
        LogManager2.log(TAG, "onPeerConnected");
        // This is marked first, and setting it true also starts the media control transporter.
        TransmitionClient.getInstance().setIsConnected(true);
        TimeSyncManager.onPeerConnected(this);
        // The call is asynchronous: the config result arrives later, so the connect tracking it
        // triggers may run after the steps below.
        saveDeviceInfo();
        BluetoothNotifier.showNotification(1, null);
        // The empty string body becomes zero bytes of UTF-8.
        TransmitionClient.getInstance().sendMessage("/watchface/depth_diy_data_sync", "");
        BindWechatSportActivity.onWatchConnected();
        sendHeadsetState();
        sendPhoneVersion();
        CheckAwService.start(this);
        LocationService2.getInstance().startWatching();
        LocationService2.getInstance().startPeriodicRefresh();
        CalendarSyncIntentService.startSyncIfDue(this);
        // Replaces the proxy's node list with just this peer; the disconnect handler sets it to an
        // empty list.
        MmsWearableClient.getInstance(this).updateConnectedNodes(Collections.singletonList(peer));
    }

    public void onPeerDisconnected(Node peer) {
        // This is logged before compareAndSet below clears the flag, so the log shows the value
        // about to be consumed.
        LogManager2.logFormat(TAG, "onPeerDisconnected %s", Boolean.valueOf(sDisconnectByUser.get()));
        TransmitionClient.getInstance().setIsConnected(false);
        TimeSyncManager.onPeerDisconnected(this);
        BluetoothNotifier.showNotification(2, null);
        NodeService.getInstance().removeNode(peer.getId());
        // compareAndSet(true, false) returns true and resets the flag only when it was set, so a
        // user-triggered disconnect is reported once and later disconnects report false.
        OldTracker.getInstance().trackDisconnect(LocationService2.getInstance().getLocation().getValue(), sDisconnectByUser.compareAndSet(true, false));
        LocationService2.getInstance().cancelPeriodicRefresh();
        LocationService2.getInstance().stopWatching();
        MmsWearableClient.getInstance(this).updateConnectedNodes(Collections.emptyList());
    }

    public void onDestroy() {
        LogManager2.log(TAG, "onDestroy");
        super.onDestroy();
    }

    private void saveDeviceInfo() {
        SettingsStore.CONFIG_API.getConfig(TorsazoClient.getInstance()).setResultCallback(new ResultCallback<StatusResult.ConfigResult>() {
            public void onResult(StatusResult.ConfigResult result) {
                // All checks must pass, including a non-blank device name; the address is saved
                // without a check, and trackConnect runs only on this success path.
                if (result != null && result.getStatus() != null && result.getStatus().isSuccess() && !StringUtils.isBlank(result.getConfig().getName())) {
                    String deviceName = result.getConfig().getName();
                    String deviceMacAddress = result.getConfig().getAddress();
                    AppPrefs.saveDeviceName(deviceName);
                    AppPrefs.saveDeviceAddress(DataLayerListenerService.this.getApplicationContext(), deviceMacAddress);
                    LogManager2.logFormat(DataLayerListenerService.TAG, "saveDeviceInfo %s, %s", deviceName, deviceMacAddress);
                    OldTracker.getInstance().trackConnect(LocationService2.getInstance().getLocation().getValue());
                }
            }
        });
    }

    private void sendHeadsetState() {
        // In BluetoothProfile, profile 1 is HEADSET and state 2 is STATE_CONNECTED, so a connected
        // Bluetooth headset gives 1 and anything else gives 0.
        int btHeadsetState = 2 == BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(1) ? 1 : 0;
        int wiredHeadsetState = ((AudioManager) getSystemService("audio")).isWiredHeadsetOn() ? 1 : 0;
        LogManager2.log(TAG, "sendHeadsetState btHeadsetState=" + btHeadsetState + " wiredHeadset=" + wiredHeadsetState);
        DataMapRequest dataMapRequest = DataMapRequest.create("/incomingcall/incoming_call/headset_state");
        dataMapRequest.prepare();
        DataMap dataMap = dataMapRequest.getDataMap();
        dataMap.putInt("btHeadsetState", btHeadsetState);
        dataMap.putInt("wiredHeadsetState", wiredHeadsetState);
        // Each connect rewrites the data item at this same path with the current states.
        SettingsStore.DATA_API.putDataItem(TorsazoClient.getInstance(), dataMapRequest.asRequest());
    }

    private void sendPhoneVersion() {
        DataMapRequest dataMapRequest = DataMapRequest.create("/incomingcall/incoming_call/phone_version");
        dataMapRequest.prepare();
        // SDK 21 is Lollipop, so the flag is 1 on that release and newer and 0 before it.
        dataMapRequest.getDataMap().putInt("isLollipop", Build.VERSION.SDK_INT >= 21 ? 1 : 0);
        SettingsStore.DATA_API.putDataItem(TorsazoClient.getInstance(), dataMapRequest.asRequest());
    }
}
