package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.search.OneboxRequest;
import com.torsazo.android.search.SearchService;

/**
 * The connection of the search API (ApiConstants.API): it binds SearchService and forwards each
 * query to its binder (SearchServiceBinder), with a callback binder that hands the answer to the call.
 */
public class ApiResultType implements Api.Connection {
    private final Context context;
    private final TorsazoApiClient.ConnectionCallbacks callbacks;
    private final TorsazoApiClient.OnConnectionFailedListener failedListener;
    private volatile IBinder service;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            callbacks.onConnected(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callbacks.onConnectionSuspended(TorsazoApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        }
    };

    public ApiResultType(Context context, TorsazoApiClient.ConnectionCallbacks callbacks,
            TorsazoApiClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        bound = context.bindService(new Intent(context, SearchService.class), serviceConnection,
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

    void query(OneboxRequest request, final ResultCallback2<SearchResults.SearchResult> call)
            throws RemoteException {
        IBinder binder = service;
        if (binder == null) {
            throw new DeadObjectException("SearchService is not bound");
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(SearchServiceBinder.DESCRIPTOR);
            if (request != null) {
                data.writeInt(1);
                request.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongBinder(new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel answer, Parcel reply, int flags)
                        throws RemoteException {
                    if (code != SearchServiceBinder.TRANSACTION_ON_RESULT) {
                        return super.onTransact(code, answer, reply, flags);
                    }
                    answer.enforceInterface(SearchServiceBinder.CALLBACK_DESCRIPTOR);
                    call.setResult(answer.readInt() != 0
                            ? SearchResults.SearchResult.CREATOR.createFromParcel(answer)
                            : new SearchResults.SearchResult(Status.ST_INTERNAL_ERROR, null, null));
                    return true;
                }
            });
            binder.transact(SearchServiceBinder.TRANSACTION_QUERY, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
