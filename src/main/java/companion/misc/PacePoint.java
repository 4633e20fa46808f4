package companion.misc;

/**
 * The pace of one whole kilometre (mile in imperial units) of a session, in minutes.
 */
public class PacePoint {
  public float pace;

  public PacePoint(float pace) {
    this.pace = pace;
  }
}
