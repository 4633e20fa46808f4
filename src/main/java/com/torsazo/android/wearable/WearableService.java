package com.torsazo.android.wearable;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.provider.Settings;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.wear.util.WearPathUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import companion.misc.AppKey;
import companion.misc.AppWhitelist;
import companion.misc.AssetService;
import companion.misc.AssetStorage;
import companion.misc.AssetTransport;
import companion.misc.ChannelHandler;
import companion.misc.ChannelLog;
import companion.misc.DataEvent2;
import companion.misc.DataItemCodec;
import companion.misc.DataItemService;
import companion.misc.DataTargetFactory;
import companion.misc.DataTransport;
import companion.misc.GcHandler;
import companion.misc.IntentDelivery;
import companion.misc.MessageDispatcher2;
import companion.misc.MessageReader;
import companion.misc.NodeConnectedEvent;
import companion.misc.NodeDatabaseHelper;
import companion.misc.NodeEvent;
import companion.misc.NodeService;
import companion.misc.WearableApiClient;
import companion.misc.WearableApiImpl;

/**
 * Hosts the node service in the app's process: the asset and data-item stores, the transports, the
 * send queues and the channel to the watch. It also delivers what the watch sends to the apps whose
 * listener service takes it (MESSAGE_RECEIVED, DATA_CHANGED, NODE_CHANGED), with the event as
 * Parcelable extras.
 */
public class WearableService extends Service {
    private static final String TAG = "WearableService";

    /** MESSAGE_RECEIVED: the MessageEventHolder. */
    public static final String EXTRA_MESSAGE = "com.torsazo.android.wearable.extra.MESSAGE";
    /** DATA_CHANGED: the data item (DataItemParcelable) and the event type (1 changed, 2 deleted). */
    public static final String EXTRA_DATA_ITEM = "com.torsazo.android.wearable.extra.DATA_ITEM";
    public static final String EXTRA_EVENT_TYPE = "com.torsazo.android.wearable.extra.EVENT_TYPE";
    /** NODE_CHANGED: the node (NodeHolder) and whether it connected. */
    public static final String EXTRA_NODE = "com.torsazo.android.wearable.extra.NODE";
    public static final String EXTRA_CONNECTED = "com.torsazo.android.wearable.extra.CONNECTED";

    private static final String ACTION_NODE_CHANGED = "com.torsazo.android.wearable.NODE_CHANGED";

    @Override
    public void onCreate() {
        super.onCreate();
        ChannelLog.info(TAG, "onCreate");
        AssetStorage.init(new NodeDatabaseHelper(this));
        AssetService.init(this);
        AssetTransport.init(this);
        DataItemService.init(this);
        DataTransport.init(this);
        NodeService.init(this);
        MessageDispatcher2.init(this);
        MultiQueueWriter.init(this);
        MultiQueueWriter.getInstance(this).start();
        MessageReader reader = MessageReader.getInstance();
        reader.addListener(NodeService.getInstance());
        reader.addListener(MessageDispatcher2.getInstance());
        reader.addListener(DataTransport.getInstance());
        reader.addListener(AssetTransport.getInstance());
        ChannelHandler.getInstance().init(this);
        GcHandler.schedule();
    }

    @Override
    public void onDestroy() {
        ChannelLog.info(TAG, "onDestroy");
        GcHandler.cancel();
        ChannelHandler.getInstance().destroy();
        MessageReader.release();
        MultiQueueWriter.shutdown();
        MessageDispatcher2.clear();
        NodeService.clear();
        DataTransport.release();
        DataItemService.release();
        AssetTransport.reset();
        AssetService.clear();
        AssetStorage.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WearableApiClient.LocalBinder(this);
    }

    /**
     * Role 5001 (the watch) only; the phone never has it. The watch's other apps read the
     * cloud-sync switch from the global setting, which the channel handler mirrors on every change;
     * this publishes it once at start.
     */
    public void startWearComponents() {
        boolean csEnabled = ChannelHandler.getInstance().isCsEnabled();
        ChannelLog.info(TAG, "startWearComponents, cloudsync_opend: " + csEnabled);
        Settings.Global.putInt(getContentResolver(), "cloudsync_opend", csEnabled ? 1 : 0);
    }

    /**
     * The apps that take {@code action} for the path: installed packages whose listener service
     * resolves the action with the path's wear: Uri and whose key AppWhitelist.isSignedMatch allows
     * for the sender's key.
     */
    public static List<AppKey> findReceivers(Context svc, String path, AppKey source, String action) {
        Intent intent = new Intent(action, WearPathUtils.wearUri("", path));
        List<AppKey> receivers = new ArrayList<>();
        for (String packageName : resolvePackages(svc, intent)) {
            AppKey target = appKeyOf(svc, packageName);
            if (target != null && AppWhitelist.isSignedMatch(source, target)) {
                receivers.add(target);
            }
        }
        return receivers;
    }

    /**
     * Starts the package's listener service with the message event; for this app, the listeners
     * added through the client API hear it too.
     */
    public static void deliverToApp(Context svc, AppKey target, IntentDelivery delivery) {
        if (target.packageName.equals(svc.getPackageName())) {
            WearableApiImpl.onMessageDelivered(delivery.event);
        }
        Intent intent = new Intent(delivery.intent);
        intent.putExtra(EXTRA_MESSAGE, delivery.event);
        startListener(svc, target, intent);
    }

    /** Starts the package's listener service with the data event. */
    public static void deliverDataEvent(Context svc, AppKey target, DataEvent2 event) {
        Intent intent = new Intent(event.intent);
        intent.putExtra(EXTRA_DATA_ITEM, DataItemCodec.toParcelable(event.item));
        intent.putExtra(EXTRA_EVENT_TYPE, event.toDataEvent().getType());
        startListener(svc, target, intent);
    }

    /** The packages with a listener service for NODE_CHANGED. */
    public static List<AppKey> getClientPackages(Context svc) {
        List<AppKey> clients = new ArrayList<>();
        for (String packageName : resolvePackages(svc, new Intent(ACTION_NODE_CHANGED))) {
            AppKey key = appKeyOf(svc, packageName);
            if (key != null) {
                clients.add(key);
            }
        }
        return clients;
    }

    /** Starts the package's listener service with the node and whether it connected. */
    public static void dispatchNodeEvent(Context svc, AppKey target, NodeEvent event) {
        Intent intent = new Intent(event.intent);
        intent.putExtra(EXTRA_NODE, event.node);
        intent.putExtra(EXTRA_CONNECTED, event instanceof NodeConnectedEvent);
        startListener(svc, target, intent);
    }

    private static Set<String> resolvePackages(Context svc, Intent intent) {
        Set<String> packages = new LinkedHashSet<>();
        List<ResolveInfo> services = svc.getPackageManager().queryIntentServices(intent, 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                if (info.serviceInfo != null) {
                    packages.add(info.serviceInfo.packageName);
                }
            }
        }
        return packages;
    }

    private static AppKey appKeyOf(Context svc, String packageName) {
        try {
            return DataTargetFactory.createAppKey(svc, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            ChannelLog.warn(TAG, "no key for package " + packageName);
            return null;
        }
    }

    private static void startListener(Context svc, AppKey target, Intent intent) {
        intent.setPackage(target.packageName);
        List<ResolveInfo> services = svc.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            ChannelLog.warn(TAG, "no listener service in " + target.packageName + " for " + intent);
            return;
        }
        intent.setComponent(new ComponentName(target.packageName, services.get(0).serviceInfo.name));
        try {
            svc.startService(intent);
        } catch (RuntimeException e) {
            ChannelLog.warn(TAG, "cannot start the listener of " + target.packageName + ": " + e);
        }
    }
}
