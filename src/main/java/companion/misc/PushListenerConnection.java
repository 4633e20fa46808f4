package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.torsazo.wear.util.TimedCacheMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * PushListenerService 绑定连接
 */
public class PushListenerConnection implements ServiceConnection {

    /**
     * Package name mapped to the resolved listener class names, cached 5000 ms per entry, so
     * bursts of pushes do not query PackageManager each time.
     */
    private static final TimedCacheMap<List<String>> listenerCache = new TimedCacheMap<>(50);

    private final Object lock = new Object();
    private final Context context;
    private final Intent bindIntent;
    private final Handler handler;
    private final AppKey targetPackage;

    private PushListener listenerService;
    private boolean bound;
    /**
     * Messages waiting for the binding to connect. They are read in onServiceConnected without the
     * lock, so a synchronized list is used.
     */
    private List<String> unpushedMessages = new Vector<>();

    public PushListenerConnection(Context context, AppKey targetPackage, Looper looper) {
        this.context = context;
        this.targetPackage = targetPackage;
        this.bindIntent = new Intent("com.torsazo.android.push.BIND_LISTENER")
                .setPackage(targetPackage.packageName);
        this.handler = new ListenerHandler(looper);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (lock) {
            listenerService = PushListener.PushListenerStub.asInterface(service);
        }

        // The flush is posted to the handler so delivery runs on its looper, not in the binding
        // callback.
        if (!unpushedMessages.isEmpty()) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (lock) {
            listenerService = null;
        }
    }

    /**
     * Each message is removed only after a successful delivery. On RemoteException the loop stops,
     * and the failing and later messages stay queued until the next connection.
     */
    private void flushUnpushedMessages() {
        synchronized (lock) {
            if (listenerService == null) {
                return;
            }
            try {
                Iterator<String> it = unpushedMessages.iterator();
                while (it.hasNext()) {
                    String message = it.next();
                    listenerService.onPushMessage(message);
                    Logger2.info("PushLSConnection", "process unpushed messages success, message:" + message);
                    // Every delivered message pushes the unbind deadline back.
                    scheduleUnbind();
                    it.remove();
                }
            } catch (RemoteException e) {
                Logger2.info("PushLSConnection", "process unpushed messages failed", e);
            }
        }
    }

    public void pushMessage(String message) {
        synchronized (lock) {
            if (listenerService != null) {
                try {
                    listenerService.onPushMessage(message);
                    scheduleUnbind();
                } catch (RemoteException e) {
                    Logger2.info("PushLSConnection", "push message process failed", e);
                }
            } else {
                // Messages are queued only when exactly one listener service resolves. With none
                // or several they are dropped.
                if (hasSingleListenerService()) {
                    unpushedMessages.add(message);
                    bindListenerService();
                    scheduleUnbind();
                }
            }
        }
    }

    private void bindListenerService() {
        if (context.bindService(bindIntent, PushListenerConnection.this, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    private void unbindListenerService() {
        synchronized (lock) {
            if (bound) {
                context.unbindService(this);
                bound = false;
                listenerService = null;
            }
        }
    }

    /**
     * Unbinds 8 s after the last activity. The previous timer is removed first, so only one is
     * pending.
     */
    private void scheduleUnbind() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 8000L);
    }

    private boolean hasSingleListenerService() {
        List<String> services = queryListenerServices();
        if (services.size() > 1) {
            Logger2.warn("PushLSConnection",
                    "Push: more than one PushListenerService declared, package:" + targetPackage.packageName);
        }
        return (services.size() == 1);
    }

    private List<String> queryListenerServices() {
        List<String> services = listenerCache.getCache(targetPackage.packageName);
        if (null == services) {
            services = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(bindIntent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                services.add(resolveInfo.serviceInfo.name);
            }
            listenerCache.putCache(targetPackage.packageName, services, 5000L);
        }
        return services;
    }

    class ListenerHandler extends Handler {

        public ListenerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 2 flushes queued messages, 0 unbinds.
            switch (msg.what) {
                case 2:
                    flushUnpushedMessages();
                    return;
                case 0:
                    unbindListenerService();
                    return;
            }
        }
    }
}
