package companion.misc;

/**
 * A point of a route on the map, in degrees (altitude in m).
 */
public class MapPoint {
  public final double latitude;
  public final double longitude;
  public final double altitude;

  public MapPoint(double latitude, double longitude, double altitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
  }
}
