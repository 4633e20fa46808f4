/*
 * Runs the location service. On creation it starts the shared TorsazoLocationClient on the main
 * looper and registers a data listener for one path in MmsHost, and on destruction it undoes both
 * in reverse order. Each bind returns a fresh broker binder. A static map holds weak references to
 * stubs, keyed by AppKey, so the stubs can still be garbage collected.
 */
package com.torsazo.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.torsazo.android.common.MmsHost;

import companion.misc.AppKey;
import companion.misc.LocationServiceBroker;
import companion.misc.LocationServiceStub;
import companion.misc.TorsazoLocationClient;

public class LocationService extends Service {
    private static HashMap<AppKey, WeakReference<LocationServiceStub>> listeners =
            new HashMap<AppKey, WeakReference<LocationServiceStub>>();

    /**
     * Returns the shared map itself rather than a copy, so callers see and change the live
     * contents.
     */
    public static Map<AppKey, WeakReference<LocationServiceStub>> getListeners() {
        synchronized (listeners) {
            return listeners;
        }
    }

    @Override
    public void onCreate() {
        Log.i("LocationService", "onCreate");
        super.onCreate();
        TorsazoLocationClient.getInstance().start(this, getMainLooper());
        // Addresses that the watch puts as "/mms/location/set" become the last location.
        MmsHost.dataListeners.put("/mms/location/set", new LocationServiceStub.LocationDataListener(this));
    }

    @Override
    public void onDestroy() {
        Log.i("LocationService", "onDestroy");
        MmsHost.dataListeners.remove("/mms/location/set");
        TorsazoLocationClient.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocationServiceBroker(this).asBinder();
    }
}
