package companion.misc;

import android.location.Location;

/**
 * A point in degrees, with an altitude in metres.
 */
public class LatLng {
    private double lat;
    private double lng;
    private double altitude;

    public LatLng() {
    }

    /** Parses the two texts; a missing or unreadable one gives 0. */
    public static LatLng of(String lat, String lng) {
        LatLng point = new LatLng();
        point.lat = parse(lat);
        point.lng = parse(lng);
        return point;
    }

    public static LatLng fromLocation(Location location) {
        LatLng point = new LatLng();
        if (location != null) {
            point.lat = location.getLatitude();
            point.lng = location.getLongitude();
            point.altitude = location.getAltitude();
        }
        return point;
    }

    private static double parse(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /** True outside China's bounding box. */
    public boolean isOutOfChina() {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
