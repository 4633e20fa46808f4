/*
 * Process-wide singleton that connects an API client, tracks in the static flag mIsConnect whether
 * a peer is reachable, and sends messages only while that flag is true. init must run before the
 * other methods use the client. Once connected, onConnected passes this object to ad.f.a and
 * attaches GetConnectedNodesCallback, which sets the flag from whether the result's list is
 * non-empty. onPeerConnected, onPeerDisconnected and onConnectionFailed also write the flag.
 */
package com.torsazo.log;

import android.content.Context;
import android.os.Bundle;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.TorsazoApiClient.ConnectionCallbacks;
import com.torsazo.android.common.api.TorsazoApiClient.OnConnectionFailedListener;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.ad;
import com.torsazo.android.wearable.s;
import com.torsazo.android.wearable.u_2;
import com.torsazo.android.wearable.w;
import com.torsazo.android.wearable.y;
import com.torsazo.log.util.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Client for sending messages to connected nodes.
 */
public class TransmitionClient implements ConnectionCallbacks, OnConnectionFailedListener, y {
    // Local settings.
    private static final String DEFAULT_NODE = "default_node";

    /**
     * All state is static, so the single instance and GetConnectedNodesCallback share it.
     */
    private static TransmitionClient sInstance = null;
    private static TorsazoApiClient sApiClient;
    private static GetConnectedNodesCallback resultCallback = new GetConnectedNodesCallback();
    static volatile boolean mIsConnect = false;

    /***
     * Single Instance
     *
     */
    public synchronized static TransmitionClient getInstance() {
        if (sInstance == null) {
            sInstance = new TransmitionClient();
        }
        return sInstance;
    }

    private TransmitionClient() {
    }

    public void init(Context context) {
        // connect to torsazo ApiClient first
        if (sApiClient != null) {
            // A repeated init disconnects the old client before replacing it.
            sApiClient.disconnect();
        }
        sApiClient = new TorsazoApiClient.Builder(context)
                .addApi(ad.b)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        sApiClient.connect();
    }

    public void unInit() {
        // Needs a prior init, since sApiClient is used here without a null check.
        sApiClient.disconnect();
    }

    public TorsazoApiClient getClient() {
        return sApiClient;
    }

    public boolean sendMessage(String path, byte[] data) {
        return sendMessage(DEFAULT_NODE, path, data);
    }

    public boolean sendMessage(String nodeIds, String path, byte[] data) {
        if (Utils.isDebug) {
            Utils.debug("sendMessage():path->%s;data.length->%s", path, data == null ? 0 : data.length);
        }
        boolean mIsSuccess = false;
        if (isConnected()) {
            // await blocks the calling thread for up to 30 000 ms. False means that no peer was
            // known or that the returned status was not a success.
            s result = ad.e.a(sApiClient, nodeIds, path, data).await(30000, TimeUnit.MILLISECONDS);
            mIsSuccess = result.getStatus().isSuccess();
        }
        return mIsSuccess;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Utils.debug("onConnectionFailed()");
        mIsConnect = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Utils.debug("onConnected()");
        ad.f.a(sApiClient, this);
        ad.f.a(sApiClient).setResultCallback(resultCallback);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Utils.debug("onConnectionSuspended()");
    }

    /**
     * Also requests a fresh result for the shared callback, but returns the current flag at once,
     * so the value returned can come from before that result.
     */
    public boolean isConnected() {
        if (sApiClient != null && sApiClient.isConnected()) {
            ad.f.a(sApiClient).setResultCallback(resultCallback);
        }
        return mIsConnect;
    }

    @Override
    public void onPeerConnected(u_2 node) {
        mIsConnect = true;
    }

    @Override
    public void onPeerDisconnected(u_2 node) {
        mIsConnect = false;
    }


    /**
     * The callback is called at once with the current flag and, if the client is connected, again
     * when the new result arrives; callback must not be null.
     */
    public void checkConnectStatus(final ConnectStatusCallback callback) {
        if (sApiClient != null && sApiClient.isConnected()) {
            PendingResult<w> pendingNodes = ad.f.a(sApiClient);
            GetConnectedNodesCallback getNodesCallback = new GetConnectedNodesCallback();
            getNodesCallback.callback = callback;
            pendingNodes.setResultCallback(getNodesCallback);
        }
        callback.call(mIsConnect);
    }

    public interface ConnectStatusCallback {
        public void call(boolean isConnected);
    }

    /**
     * The shared resultCallback has a null callback and only updates mIsConnect, while
     * checkConnectStatus creates its own instances with a callback set.
     */
    private static class GetConnectedNodesCallback implements ResultCallback<w> {
        public ConnectStatusCallback callback;

        @Override
        public void onResult(w mResult) {
            // Any non-empty list from mResult.a() counts as connected.
            mIsConnect = (mResult.a().isEmpty() ? false : true);
            if (callback != null) {
                callback.call(mIsConnect);
            }
        }
    }

}
