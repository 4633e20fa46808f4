/*
 * Provides two static coordinate helpers: the great-circle distance in metres between two points,
 * and an offset-based conversion of a LatLng that runs only when the point's isOutOfChina() is
 * false.
 */
package companion.misc;

public class GeoUtils {
    /**
     * 地球赤道半径
     *
     */
    static final double EQUATOR_RADIUS = 6378.137;
    /**
     * Scale applied to x and y inside the sine and cosine correction terms of gcj02ToWgs84.
     */
    private static double xPi = 52.35987755982988;

    /**
     * 计算 给定 经度1、纬度1；经度2，纬度2 之间的距离.
     *
     * @return distance 米
     */
    public static double distance(double lng1, double lat1, double lng2,
        double lat2) {
        // Haversine form, with longitude passed before latitude. Example: (lng 0, lat 0) to (lng
        // 1, lat 0) gives a = 0 and asin(sin 0.0087266) = 0.0087266 rad, times 2 × 6378.137 × 1000
        // ≈ 111319 m.
        double latsPI = toRadians(lat1);
        double latePI = toRadians(lat2);

        double b = toRadians(lng2) - toRadians(lng1); // 两点经度之差
        double a = Math.pow(Math.sin((latsPI - latePI) / 2), 2);

        return Math.asin(Math.sqrt(Math.cos(latsPI) * Math.cos(latePI)
                * Math.pow(Math.sin(b / 2), 2) + a)) * 2 * EQUATOR_RADIUS * 1000;
    }

    /**
     * 角度换算为弧度.
     */
    private static double toRadians(double degrees) {
      return (Math.PI * degrees) / 180;
    }

    /**
     * 坐标系偏移转换, 仅在 isOutOfChina() 为假时转换.
     */
    public static LatLng gcj02ToWgs84(LatLng latLng) {
        // When isOutOfChina() is true, the same object is returned; only the other branch
        // allocates a new LatLng, and it copies the altitude across.
        LatLng res = latLng;

        if (!latLng.isOutOfChina()) {
            double x = latLng.getLng() - 0.0065;
            double y = latLng.getLat() - 0.006;

            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);

            res = new LatLng();
            res.setAltitude(latLng.getAltitude());
            res.setLat(z * Math.sin(theta));
            res.setLng(z * Math.cos(theta));
        }

        return res;
    }

}
