package com.torsazo.companion.analytics;

import android.location.Location;
import android.text.TextUtils;

import com.torsazo.log.Properties;

import companion.misc.LocationService2;
import companion.misc.OldTracker;

/**
 * The app's listener on LocationService2 (added by CompanionApplication): it hands the phone's
 * place to the trackers. A fix whose address differs from the one reported last is tracked as the
 * event "phone_location" {location: "latitude,longitude", address, accuracy}; fixes at the same
 * address (the periodic refresh while the phone stays put) are not reported again.
 */
public class LocationHandler implements LocationService2.LocationListener {
    static final String EVENT = "phone_location";

    private static final LocationHandler INSTANCE = new LocationHandler();

    private String lastAddress;

    public static LocationHandler getInstance() {
        return INSTANCE;
    }

    private LocationHandler() {
    }

    @Override
    public synchronized void onLocationChanged(LocationService2.LocationValue location) {
        String address = location.getAddress() == null ? "" : location.getAddress();
        if (TextUtils.isEmpty(location.getValue()) || address.equals(lastAddress)) {
            return;
        }
        lastAddress = address;
        Properties properties = new Properties();
        properties.put("location", location.getValue());
        properties.put("address", address);
        Location raw = location.getRawLocation();
        if (raw != null && raw.hasAccuracy()) {
            properties.put("accuracy", raw.getAccuracy());
        }
        OldTracker.getInstance().track(EVENT, properties);
    }
}
