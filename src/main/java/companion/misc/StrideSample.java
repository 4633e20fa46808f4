package companion.misc;

/**
 * One stride length of a session (m, ft in imperial units) at a time in ms from its start.
 */
public class StrideSample {
  private final long time;
  private final float stride;

  public StrideSample(long time, float stride) {
    this.time = time;
    this.stride = stride;
  }

  public long getTime() {
    return time;
  }

  public float getStride() {
    return stride;
  }
}
