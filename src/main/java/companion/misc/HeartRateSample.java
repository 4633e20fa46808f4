package companion.misc;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

/**
 * One heart rate of a session; time is ms from the session's start (timeMillis is the same).
 */
public class HeartRateSample {
  public final long time;
  public final long timeMillis;
  public final int heartRate;
  public final HeartRateLevel level;

  public HeartRateSample(long time, int heartRate, HeartRateLevel level) {
    this.time = time;
    this.timeMillis = time;
    this.heartRate = heartRate;
    this.level = level;
  }
}
