/*
 * Receives log events as a BaseLogService, turns each event's JSON property string into a
 * Properties map, and forwards it to a TicAnalytics object that a subclass supplies. onCreate sets
 * everything up. A content observer keeps the analytics wwid and user id in step with account
 * data. An API client is connected, and its callbacks flip a connected flag. While the client is
 * connected, track adds the last known location at most once per ten-minute window. onDestroy
 * undoes this setup.
 */
package com.torsazo.log;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.log.ipc.BaseLogService;
import com.torsazo.wear.analytics.TicAnalytics;
import com.torsazo.wear.app.PermissionCompat;
import com.torsazo.wear.info.AccountInfoHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import companion.misc.LocationSupport;
import companion.misc.Logger;

public abstract class WearLogReportService extends BaseLogService implements TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener {

    private static final String TAG = "LogReportService";

    /**
     * Smallest gap between location fetches in track, in elapsed-realtime milliseconds (600000).
     */
    private static final long LOCATION_UPDATE_PERIOD = TimeUnit.MINUTES.toMillis(10);

    private TicAnalytics mAnalytics;
    private TorsazoApiClient mTorsazoApiClient;
    /**
     * Only the connection callbacks and the lifecycle methods change this flag, and track calls
     * getLastLocation only while it is true.
     */
    private boolean mClientConnected = false;
    /**
     * Elapsed-realtime time of the last location push. Because it starts at 0, the first fetch can
     * only happen once the device has been up for more than ten minutes.
     */
    private long mLastLocationUpdateTime = 0;

    private Uri mWwidUri;
    private Uri mAccountIdUri;
    private AccountInfoHelper mAccountHelper;

    /**
     * Runs on the main looper and sends each change to the matching analytics setter by comparing
     * the URI with the two registered ones.
     */
    private ContentObserver mAccountInfoObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.info(TAG, "onChange: %s", uri);
            // mAnalytics is null after onDestroy, so a change delivered late is ignored here.
            if (uri == null || mAnalytics == null) {
                return;
            }
            if (mWwidUri.equals(uri)) {
                mAnalytics.updateWwid(mAccountHelper.getWwid());
            } else if (mAccountIdUri.equals(uri)) {
                mAnalytics.updateUserId(mAccountHelper.getAccountId());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAnalytics = createAnalytics();
        mAccountHelper = AccountInfoHelper.getInstance(this);

        // Both URIs must be set before the observers are registered, because the observer compares
        // incoming URIs against them.
        mWwidUri = mAccountHelper.getUriFor(AccountInfoHelper.getInstance(this).getTableName(), "wwid");
        mAccountIdUri =  mAccountHelper.getUriFor(AccountInfoHelper.getInstance(this).getTableName(), "account_id");

        mAccountHelper.registerObserver(mWwidUri, mAccountInfoObserver);
        mAccountHelper.registerObserver(mAccountIdUri, mAccountInfoObserver);
        // The current values are pushed once here because the observer only fires on later
        // changes.
        mAnalytics.updateWwid(mAccountHelper.getWwid());
        mAnalytics.updateUserId(mAccountHelper.getAccountId());

        mClientConnected = false;
        mTorsazoApiClient = new TorsazoApiClient.Builder(this)
                .addApi(LocationSupport.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns before the connection is made, so mClientConnected stays false until
        // onConnected and early events go out without a location update.
        mTorsazoApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAccountHelper.unregisterObserver(mAccountInfoObserver);
        mAnalytics = null;
        mTorsazoApiClient.disconnect();
        mTorsazoApiClient = null;
        mClientConnected = false;
    }

    @NonNull
    protected abstract TicAnalytics createAnalytics();

    @Override
    protected void track(@NonNull String eventName, @Nullable String properties) {
        Properties map = new Properties();
        try {
            // A null or empty string leaves the map empty. A parse failure is only logged, and the
            // event is still tracked with the empty map.
            if (!TextUtils.isEmpty(properties)) {
                map.putAll(Cartographer.INSTANCE.fromJson(properties));
            }
        } catch (IOException e) {
            Logger.error(TAG, "Can't deserialize properties map %s", e, properties);
        }
        final long currentIime = SystemClock.elapsedRealtime();
        // Example: if the last update was at 100000 ms, a call at 650000 ms gives 550000, which is
        // not above 600000, so nothing is fetched; a call at 750000 ms gives 650000 and fetches.
        if (mClientConnected && currentIime - mLastLocationUpdateTime > LOCATION_UPDATE_PERIOD) {
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Location location = LocationSupport.locationFetcher.getLastLocation(mTorsazoApiClient);
                Logger.info(TAG, "Got last location %s", location);
                mAnalytics.updateLocation(location);
                // The timestamp only moves when a permission allowed the fetch, so without
                // permission the check runs again on every event.
                mLastLocationUpdateTime = currentIime;
            }
        }
        mAnalytics.track(eventName, map);
    }

    private boolean hasPermission(String permission) {
        // Callers accept either fine or coarse access, checking each one separately.
        return PermissionCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(Bundle bundle) {
        mClientConnected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mClientConnected = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        mClientConnected = false;
    }
}
