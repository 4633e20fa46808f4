package com.torsazo.wear.util;

/**
 * A latitude and longitude in degrees; which datum (WGS-84, GCJ-02, BD-09) is up to the holder.
 */
public class GeoPoint {
    private final double lat;
    private final double lng;

    public GeoPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
