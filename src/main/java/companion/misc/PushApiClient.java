package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * The connection of the push API (PushServices.api): it binds this app's PushService, asks its
 * broker for the push stub of this package and keeps it. It is connected once the stub has come.
 */
public class PushApiClient implements Api.Connection {
    private static final String TAG = "PushApiClient";
    static final String PUSH_SERVICE = "com.torsazo.android.push.PushService";
    private static final int VERSION = 1;

    private final Context context;
    private final TorsazoApiClient.ConnectionCallbacks callbacks;
    private final TorsazoApiClient.OnConnectionFailedListener failedListener;
    private volatile PushServiceAidl service;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MmsServiceBroker broker = MmsServiceBroker.asInterface(binder);
            if (broker == null) {
                fail(Status.ST_API_UNAVAILABLE);
                return;
            }
            try {
                broker.brokerPushService(new BrokerCallback.Stub() {
                    @Override
                    public void onResult(int code, IBinder stub, android.os.Bundle extras) {
                        if (code == 0 && stub != null) {
                            service = PushServiceAidl.PushServiceAidlStub.asInterface(stub);
                            callbacks.onConnected(null);
                        } else {
                            fail(new Status(code != 0 ? code : Status.ST_API_UNAVAILABLE.getStatusCode()));
                        }
                    }
                }, VERSION, context.getPackageName());
            } catch (RemoteException e) {
                Log.w(TAG, "brokerPushService failed", e);
                fail(Status.ST_INTERNAL_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callbacks.onConnectionSuspended(TorsazoApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        }
    };

    public PushApiClient(Context context, TorsazoApiClient.ConnectionCallbacks callbacks,
            TorsazoApiClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        Intent intent = new Intent().setComponent(new ComponentName(context, PUSH_SERVICE));
        // A service this app does not declare cannot be bound.
        bound = context.getPackageManager().resolveService(intent, 0) != null
                && context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            fail(Status.ST_API_UNAVAILABLE);
        }
    }

    @Override
    public void disconnect() {
        if (bound) {
            bound = false;
            context.unbindService(serviceConnection);
        }
        service = null;
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    PushServiceAidl getService() throws RemoteException {
        PushServiceAidl current = service;
        if (current == null) {
            throw new android.os.DeadObjectException("PushService is not bound");
        }
        return current;
    }

    private void fail(Status status) {
        failedListener.onConnectionFailed(new ConnectionResult(status));
    }
}
