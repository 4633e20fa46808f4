package com.torsazo.wear.util;

import companion.misc.GeoUtils;

/**
 * Datum conversions between WGS-84 (GPS), GCJ-02 ("Mars", the offset datum of maps in China) and
 * BD-09, and distances. Points outside China carry no GCJ-02 offset.
 */
public class GeoUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * WGS-84 to GCJ-02.
     */
    public static GeoPoint convertGPSToMars(GeoPoint gps) {
        double lat = gps.getLat();
        double lng = gps.getLng();
        if (outOfChina(lat, lng)) {
            return new GeoPoint(lat, lng);
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new GeoPoint(lat + dLat, lng + dLng);
    }

    /**
     * GCJ-02 to WGS-84: the offset has no closed inverse, so the WGS-84 point is refined until its
     * GCJ-02 image meets the given point.
     */
    public static GeoPoint convertMarsGeoToGPS(GeoPoint mars) {
        double lat = mars.getLat();
        double lng = mars.getLng();
        for (int i = 0; i < 30; i++) {
            GeoPoint image = convertGPSToMars(new GeoPoint(lat, lng));
            double dLat = mars.getLat() - image.getLat();
            double dLng = mars.getLng() - image.getLng();
            lat += dLat;
            lng += dLng;
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLng) < 1e-9) {
                break;
            }
        }
        return new GeoPoint(lat, lng);
    }

    /**
     * GCJ-02 to BD-09.
     */
    public static GeoPoint convertGCJToBaidu(GeoPoint mars) {
        double x = mars.getLng();
        double y = mars.getLat();
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new GeoPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    /**
     * Distance in metres; longitude first, as GeoUtils.distance takes it.
     */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        return GeoUtils.distance(lng1, lat1, lng2, lat2);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
