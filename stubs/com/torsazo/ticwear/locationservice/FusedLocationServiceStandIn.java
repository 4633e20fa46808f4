package com.torsazo.ticwear.locationservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the fused-location provider app (package "com.torsazo.ticwear.locationservice", bound
 * through the action "com.torsazo.ticwear.locationservice.LOCATION"), which TorsazoLocationClient
 * talks to through Messengers. A small working replacement: what=1 subscribes the replyTo messenger,
 * 2 unsubscribes it, 3 adds or updates a request (by its id) and 4 removes it. While a subscriber or a
 * request is left it listens to the device's GPS fixes (LocationManager, at the shortest requested
 * interval) and sends each fix to every subscriber as what=5 with a FusedLocationInfo bundle in GCJ-02,
 * as the real provider does (errorCode -1, errorMsg "NO_ERROR"); a subscription or request also answers
 * at once with the last known fix, or errorCode 1 "NO_LOCATION" when the device has none.
 */
public class FusedLocationServiceStandIn extends Service implements LocationListener {
    public static final String ACTION = "com.torsazo.ticwear.locationservice.LOCATION";
    public static final String PACKAGE = "com.torsazo.ticwear.locationservice";

    private final Set<Messenger> subscribers = new LinkedHashSet<>();
    private final Map<String, Integer> intervals = new HashMap<>();
    private LocationManager locationManager;
    private long listeningInterval = -1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1:
                    subscribers.add(msg.replyTo);
                    send(msg.replyTo, lastFix());
                    break;
                case 2:
                    subscribers.remove(msg.replyTo);
                    break;
                case 3:
                    intervals.put(data.getString("id"), data.getInt("interval"));
                    Bundle fix = lastFix();
                    for (Messenger subscriber : subscribers) {
                        send(subscriber, fix);
                    }
                    break;
                case 4:
                    intervals.remove(data.getString("id"));
                    break;
                default:
                    return;
            }
            listen();
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /** Whether it listens to the device's fixes now (a subscriber or a request is left). */
    public boolean isListening() {
        return listeningInterval >= 0;
    }

    private void listen() {
        long interval = -1;
        if (!subscribers.isEmpty() || !intervals.isEmpty()) {
            interval = Long.MAX_VALUE;
            for (int requested : intervals.values()) {
                interval = Math.min(interval, requested);
            }
            interval = interval == Long.MAX_VALUE ? 0 : interval;
        }
        if (interval == listeningInterval) {
            return;
        }
        locationManager.removeUpdates(this);
        listeningInterval = interval;
        if (interval >= 0) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this,
                    Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Bundle fix = toBundle(location);
        for (Messenger subscriber : subscribers) {
            send(subscriber, fix);
        }
    }

    private Bundle lastFix() {
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            return toBundle(last);
        }
        Bundle error = new Bundle();
        error.putInt("errorCode", 1);
        error.putString("errorMsg", "NO_LOCATION");
        return error;
    }

    private static Bundle toBundle(Location location) {
        GeoPoint mars = GeoUtil.convertGPSToMars(new GeoPoint(location.getLatitude(), location.getLongitude()));
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", mars.getLat());
        bundle.putDouble("longitude", mars.getLng());
        bundle.putDouble("altitude", location.getAltitude());
        bundle.putFloat("accuracy", location.getAccuracy());
        bundle.putFloat("bearing", location.getBearing());
        bundle.putFloat("speed", location.getSpeed());
        bundle.putLong("createTime", location.getTime());
        bundle.putByte("type", (byte) 1);
        bundle.putByte("confidence", (byte) 3);
        bundle.putInt("errorCode", -1);
        bundle.putString("errorMsg", "NO_ERROR");
        return bundle;
    }

    private static void send(Messenger to, Bundle fix) {
        if (to == null) {
            return;
        }
        Message reply = Message.obtain(null, 5);
        reply.setData(fix);
        try {
            to.send(reply);
        } catch (RemoteException e) {
            // The subscriber's process is gone; it no longer hears fixes.
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
