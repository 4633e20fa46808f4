package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * The connection of the wearable API (SettingsStore.API): it binds WearableService, the node
 * service of this process, and is up while the service's local binder is held. The calls of
 * WearableApiImpl run against it for the app that made the client.
 */
public class WearableApiClient implements Api.Connection {
    public static final Api API = new Api(new Builder(), new Api.Key<WearableApiClient>("wearable"));

    static final String SERVICE = "com.torsazo.android.wearable.WearableService";

    private final Context context;
    private final Looper looper;
    private final TorsazoApiClient.ConnectionCallbacks callbacks;
    private final TorsazoApiClient.OnConnectionFailedListener failedListener;
    private volatile LocalBinder binder;
    private volatile AppKey appKey;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof LocalBinder) {
                binder = (LocalBinder) service;
                callbacks.onConnected(null);
            } else {
                Logger2.warn("WearableApiClient", "no local binder from " + name + ": " + service);
                failedListener.onConnectionFailed(new ConnectionResult(Status.ST_API_UNAVAILABLE));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            callbacks.onConnectionSuspended(TorsazoApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        }
    };

    WearableApiClient(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks,
            TorsazoApiClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.looper = looper;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        Intent intent = new Intent().setComponent(new ComponentName(context, SERVICE));
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            failedListener.onConnectionFailed(new ConnectionResult(Status.ST_API_UNAVAILABLE));
        }
    }

    @Override
    public void disconnect() {
        if (bound) {
            bound = false;
            context.unbindService(serviceConnection);
        }
        binder = null;
    }

    @Override
    public boolean isConnected() {
        return binder != null;
    }

    Context getContext() {
        return context;
    }

    Looper getLooper() {
        return looper;
    }

    /** The calling app: its package and the SHA-1 of its signing certificate. */
    AppKey getAppKey() {
        if (appKey == null) {
            try {
                appKey = DataTargetFactory.createAppKey(context, context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("no signature for " + context.getPackageName(), e);
            }
        }
        return appKey;
    }

    /** What WearableService.onBind returns to clients in its own process. */
    public static class LocalBinder extends Binder {
        private final Context service;

        public LocalBinder(Context service) {
            this.service = service;
        }

        public Context getService() {
            return service;
        }
    }

    static class Builder extends Api.Builder<WearableApiClient> {
        @Override
        public int getPriority() {
            return Integer.MAX_VALUE;
        }

        @Override
        public WearableApiClient build(Context context, Looper looper,
                TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener failedListener) {
            return new WearableApiClient(context, looper, callbacks, failedListener);
        }
    }
}
