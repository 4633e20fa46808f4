package companion.misc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The TorsazoApiClient that TorsazoApiClient.Builder builds. connect() makes one connection per Api
 * and connects them; once each has connected or failed, the client is connected if any of them is
 * up, and its ConnectionCallbacks hear onConnected(null) on the client looper. An Api whose
 * connection fails is reported to the OnConnectionFailedListeners, and its calls answer a failure
 * status. Calls made while their Api is still connecting wait for it.
 */
public class ApiClientImpl implements TorsazoApiClient {
    private static final String TAG = "ApiClientImpl";

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static final int API_PENDING = 0;
    private static final int API_CONNECTED = 1;
    private static final int API_FAILED = 2;
    private static final int API_SUSPENDED = 3;

    private final Context context;
    private final List<Api> apis;
    private final Set<ConnectionCallbacks> connectionCallbacks;
    private final Set<OnConnectionFailedListener> failedListeners;
    private final Handler handler;

    private final Object lock = new Object();
    private final Map<Api, ApiConnection> connections = new HashMap<Api, ApiConnection>();
    private int state = DISCONNECTED;
    private int unsettled;

    public ApiClientImpl(Context context, Set<Api> apis, Set<ConnectionCallbacks> connectionCallbacks,
            Set<OnConnectionFailedListener> failedListeners, Handler handler) {
        this.context = context;
        this.apis = new ArrayList<Api>(apis);
        Collections.sort(this.apis, new Comparator<Api>() {
            @Override
            public int compare(Api a, Api b) {
                return Integer.compare(b.getBuilder().getPriority(), a.getBuilder().getPriority());
            }
        });
        this.connectionCallbacks = new LinkedHashSet<ConnectionCallbacks>(connectionCallbacks);
        this.failedListeners = new LinkedHashSet<OnConnectionFailedListener>(failedListeners);
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Override
    public void connect() {
        List<ApiConnection> started = new ArrayList<ApiConnection>();
        List<ApiConnection> failed;
        synchronized (lock) {
            if (state != DISCONNECTED) {
                return;
            }
            // Left from an attempt in which every Api failed.
            failed = new ArrayList<ApiConnection>(connections.values());
            connections.clear();
            state = CONNECTING;
            unsettled = apis.size();
            for (Api api : apis) {
                ApiConnection entry = new ApiConnection(api);
                connections.put(api, entry);
                started.add(entry);
            }
        }
        for (ApiConnection entry : failed) {
            entry.stop();
        }
        for (ApiConnection entry : started) {
            entry.start();
        }
    }

    @Override
    public void disconnect() {
        List<ApiConnection> stopped;
        synchronized (lock) {
            stopped = new ArrayList<ApiConnection>(connections.values());
            connections.clear();
            state = DISCONNECTED;
            lock.notifyAll();
        }
        for (ApiConnection entry : stopped) {
            entry.stop();
        }
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public ConnectionResult blockingConnect() {
        return blockingConnect(0, TimeUnit.MILLISECONDS);
    }

    /**
     * A timeout of 0 waits without limit. Not on the client looper: the connections report there.
     */
    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (Looper.myLooper() == getLooper()) {
            throw new IllegalStateException("blockingConnect must not be called on the client looper");
        }
        connect();
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (lock) {
            while (state == CONNECTING) {
                long wait = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
                if (timeout != 0 && wait <= 0) {
                    return new ConnectionResult(Status.ST_TIMEOUT);
                }
                try {
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new ConnectionResult(Status.ST_INTERNAL_ERROR);
                }
            }
            if (state == CONNECTED) {
                return new ConnectionResult(Status.ST_SUCCESS);
            }
            for (ApiConnection entry : connections.values()) {
                if (entry.failure != null) {
                    return entry.failure;
                }
            }
            return new ConnectionResult(Status.ST_API_UNAVAILABLE);
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (lock) {
            return state == CONNECTED;
        }
    }

    @Override
    public boolean isConnecting() {
        synchronized (lock) {
            return state == CONNECTING;
        }
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (lock) {
            connectionCallbacks.add(listener);
        }
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (lock) {
            connectionCallbacks.remove(listener);
        }
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        synchronized (lock) {
            failedListeners.add(listener);
        }
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        synchronized (lock) {
            failedListeners.remove(listener);
        }
    }

    @Override
    public Looper getLooper() {
        return handler.getLooper();
    }

    @Override
    public <A extends Api.Connection, T extends ApiCall.BaseApiCall<? extends Result, A>> T setResult(T call) {
        call.setHandler(handler);
        Api.Connection connection = null;
        Status failure = Status.ST_API_UNAVAILABLE;
        synchronized (lock) {
            ApiConnection entry = connections.get(call.getApi());
            if (entry != null && entry.apiState == API_PENDING) {
                entry.waiting.add(call);
                return call;
            }
            if (entry != null && entry.connection != null && entry.connection.isConnected()) {
                connection = entry.connection;
            } else if (entry != null && entry.failure != null) {
                failure = entry.failure.getStatus();
            }
        }
        if (connection == null) {
            Log.w(TAG, call.getApi() + " is not connected");
            call.fail(failure);
        } else {
            call.run(connection);
        }
        return call;
    }

    /**
     * Called under the lock when an Api has connected or failed for the first time.
     */
    private void settleOne() {
        unsettled--;
        if (unsettled > 0 || state != CONNECTING) {
            return;
        }
        boolean anyUp = false;
        for (ApiConnection entry : connections.values()) {
            anyUp |= entry.apiState == API_CONNECTED;
        }
        state = anyUp ? CONNECTED : DISCONNECTED;
        lock.notifyAll();
        if (anyUp) {
            final List<ConnectionCallbacks> targets = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks callbacks : targets) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }
    }

    /**
     * The connection of one Api, and the callbacks it reports on.
     */
    private final class ApiConnection implements ConnectionCallbacks, OnConnectionFailedListener {
        final Api api;
        final List<ApiCall.BaseApiCall<?, ?>> waiting = new ArrayList<ApiCall.BaseApiCall<?, ?>>();
        volatile Api.Connection connection;
        int apiState = API_PENDING;
        ConnectionResult failure;

        ApiConnection(Api api) {
            this.api = api;
        }

        void start() {
            try {
                connection = api.getBuilder().build(context, getLooper(), this, this);
                connection.connect();
            } catch (RuntimeException | Error e) {
                Log.e(TAG, "cannot connect " + api, e);
                onConnectionFailed(new ConnectionResult(Status.ST_INTERNAL_ERROR));
            }
        }

        void stop() {
            List<ApiCall.BaseApiCall<?, ?>> dropped;
            synchronized (lock) {
                dropped = new ArrayList<ApiCall.BaseApiCall<?, ?>>(waiting);
                waiting.clear();
            }
            for (ApiCall.BaseApiCall<?, ?> call : dropped) {
                call.fail(Status.ST_API_UNAVAILABLE);
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (RuntimeException e) {
                    Log.e(TAG, "cannot disconnect " + api, e);
                }
            }
        }

        private boolean isCurrent() {
            return connections.get(api) == this;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            List<ApiCall.BaseApiCall<?, ?>> ready;
            final List<ConnectionCallbacks> targets;
            synchronized (lock) {
                if (!isCurrent() || apiState == API_CONNECTED) {
                    return;
                }
                int before = apiState;
                apiState = API_CONNECTED;
                failure = null;
                ready = new ArrayList<ApiCall.BaseApiCall<?, ?>>(waiting);
                waiting.clear();
                if (before == API_PENDING) {
                    targets = null;
                    settleOne();
                } else if (ApiClientImpl.this.state == CONNECTING) {
                    targets = null;
                } else {
                    // Back after a suspension or a failure: the client is up again.
                    ApiClientImpl.this.state = CONNECTED;
                    lock.notifyAll();
                    targets = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
                }
            }
            for (ApiCall.BaseApiCall<?, ?> call : ready) {
                call.run(connection);
            }
            if (targets != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionCallbacks callbacks : targets) {
                            callbacks.onConnected(null);
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionSuspended(final int cause) {
            final List<ConnectionCallbacks> targets;
            synchronized (lock) {
                if (!isCurrent() || apiState != API_CONNECTED) {
                    return;
                }
                apiState = API_SUSPENDED;
                targets = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks callbacks : targets) {
                        callbacks.onConnectionSuspended(cause);
                    }
                }
            });
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            final ConnectionResult reported = result != null && result.getStatus() != null
                    && !result.getStatus().isSuccess()
                    ? result : new ConnectionResult(Status.ST_API_UNAVAILABLE);
            List<ApiCall.BaseApiCall<?, ?>> dropped;
            final List<OnConnectionFailedListener> targets;
            synchronized (lock) {
                if (!isCurrent() || apiState == API_FAILED) {
                    return;
                }
                int before = apiState;
                apiState = API_FAILED;
                failure = reported;
                dropped = new ArrayList<ApiCall.BaseApiCall<?, ?>>(waiting);
                waiting.clear();
                targets = new ArrayList<OnConnectionFailedListener>(failedListeners);
                if (before == API_PENDING) {
                    settleOne();
                } else if (ApiClientImpl.this.state == CONNECTED) {
                    boolean anyUp = false;
                    for (ApiConnection entry : connections.values()) {
                        anyUp |= entry.apiState == API_CONNECTED;
                    }
                    if (!anyUp) {
                        ApiClientImpl.this.state = DISCONNECTED;
                        lock.notifyAll();
                    }
                }
            }
            Log.w(TAG, api + " failed to connect: " + reported);
            for (ApiCall.BaseApiCall<?, ?> call : dropped) {
                call.fail(reported.getStatus());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : targets) {
                        listener.onConnectionFailed(reported);
                    }
                }
            });
        }
    }
}
