/*
 * Defines a client that connects to one or more APIs and reports connection progress to registered
 * listeners. Callers set it up through the nested Builder, which gathers connection callbacks,
 * failure listeners, APIs and an optional handler, then passes them all to ApiClientImpl in
 * build(). The interface's connect, disconnect and blocking-connect methods drive that
 * implementation. The register and unregister methods let callers add or drop observers after
 * construction.
 */
package com.torsazo.android.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import companion.misc.ApiCall;
import companion.misc.ApiClientImpl;
import companion.misc.Preconditions;

public interface TorsazoApiClient {
    public interface ConnectionCallbacks {
        /**
         * Cause codes handed to onConnectionSuspended, so a listener can tell which kind of
         * suspension happened.
         */
        public static final int CAUSE_SERVICE_DISCONNECTED = 1;
        public static final int CAUSE_NETWORK_LOST = 2;

        public void onConnected(Bundle connectionHint);
        public void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        public void onConnectionFailed(ConnectionResult result);
    }

    public void connect();
    public void disconnect();
    public void reconnect();
    public ConnectionResult blockingConnect();
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit);
    public boolean isConnected();
    public boolean isConnecting();
    public void registerConnectionCallbacks(ConnectionCallbacks listener);
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener);
    public void registerConnectionFailedListener(OnConnectionFailedListener listener);
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener);
    public Looper getLooper();
    public <A extends Api.Connection, T extends ApiCall.BaseApiCall<? extends Result, A>> T setResult(T ApiCall);

    public static final class Builder {
        /**
         * These are hash sets, so adding the same listener or API twice registers it only once.
         */
        private final Set<ConnectionCallbacks> mConnectionCallbacksSet;
        private final Set<OnConnectionFailedListener> mOnConnectionFailedListenerSet;
        private final Set<Api> mApis;
        /**
         * Stays null unless setHandler is called, and build passes whatever is here straight to
         * the implementation.
         */
        private Handler mHandler;
        private Context mContext;

        public Builder(Context context) {
            mConnectionCallbacksSet = new HashSet<ConnectionCallbacks>();
            mOnConnectionFailedListenerSet = new HashSet<OnConnectionFailedListener>();
            mApis = new HashSet<Api>();
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacksSet.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mOnConnectionFailedListenerSet.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder setHandler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public TorsazoApiClient build() {
            // Fails through Preconditions when no API was added, so every client that build
            // returns has at least one API to connect to.
            Preconditions.checkArgument(!mApis.isEmpty(), "must call addApi() to add at least one API");
            return new ApiClientImpl(
                            mContext,
                            mApis,
                            mConnectionCallbacksSet,
                            mOnConnectionFailedListenerSet,
                            mHandler);
        }
    }
}
