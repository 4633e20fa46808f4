package companion.misc;

/**
 * One speed of a session: time in ms from its start, speed in km/h (mph in imperial units).
 */
public class SpeedSample {
  public long time;
  public float speed;

  public SpeedSample(long time, float speed) {
    this.time = time;
    this.speed = speed;
  }
}
