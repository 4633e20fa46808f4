package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.location.LocationService;

/**
 * The connection of LocationServices.api: it binds LocationService, asks its broker for the
 * LocationServiceStub of this app's package and is connected once the broker has answered it.
 */
public class LocationApiClient implements Api.Connection {
    private static final String TAG = "LocationApiClient";
    private static final int BROKER_VERSION = 1;

    private final Context context;
    private final TorsazoApiClient.ConnectionCallbacks callbacks;
    private final TorsazoApiClient.OnConnectionFailedListener failedListener;
    private volatile LocationServiceApi service;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MmsServiceBroker broker = MmsServiceBroker.asInterface(binder);
            try {
                if (broker == null) {
                    throw new DeadObjectException("LocationService gave no binder");
                }
                broker.brokerLocationService(new BrokerCallback.Stub() {
                    @Override
                    public void onResult(int code, IBinder stub, Bundle extras) {
                        if (code == 0 && stub != null) {
                            service = LocationServiceApi.Stub.asInterface(stub);
                            callbacks.onConnected(null);
                        } else {
                            Log.w(TAG, "broker refused " + context.getPackageName() + ": " + code);
                            failedListener.onConnectionFailed(new ConnectionResult(new Status(code)));
                        }
                    }
                }, BROKER_VERSION, context.getPackageName());
            } catch (RemoteException e) {
                Log.w(TAG, "broker call failed", e);
                failedListener.onConnectionFailed(new ConnectionResult(Status.ST_API_UNAVAILABLE));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callbacks.onConnectionSuspended(TorsazoApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        }
    };

    public LocationApiClient(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks,
            TorsazoApiClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        bound = context.bindService(new Intent(context, LocationService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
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
        service = null;
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    public Location getLastLocation() throws RemoteException {
        LocationServiceApi stub = service;
        if (stub == null) {
            throw new DeadObjectException("LocationService is not bound");
        }
        return stub.getLastLocation();
    }
}
