package companion.misc;

/**
 * One point of a sport route: speed in km/h; label is the whole kilometre (mile in imperial units)
 * the route reaches at this point, else 0; isBreak marks the first point after a pause.
 */
public class LocationPoint {
  public double latitude;
  public double longitude;
  public double speed;
  public float label;
  public boolean isBreak;
  public long time;
}
