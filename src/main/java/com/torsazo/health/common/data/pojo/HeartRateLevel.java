package com.torsazo.health.common.data.pojo;

/**
 * Heart-rate zones as shares of the maximum heart rate: rest below 50 %, warm-up from 50 %, fat
 * burn from 60 %, aerobic from 70 %, anaerobic from 80 %, dangerous from 90 %.
 */
public enum HeartRateLevel {
  REST(0), WARM_UP(50), FAT_BURN(60), AEROBIC(70), ANAEROBIC(80), DANGEROUS(90);

  private final int startPercent;

  HeartRateLevel(int startPercent) {
    this.startPercent = startPercent;
  }

  /**
   * The lowest heart rate of the level for the given maximum heart rate.
   */
  public static int startHeartRateOf(HeartRateLevel level, int maxHeartRate) {
    return maxHeartRate * level.startPercent / 100;
  }

  public static HeartRateLevel levelOf(int heartRate, int maxHeartRate) {
    HeartRateLevel[] levels = values();
    for (int i = levels.length - 1; i > 0; i--) {
      if (heartRate >= startHeartRateOf(levels[i], maxHeartRate)) {
        return levels[i];
      }
    }
    return REST;
  }
}
