package companion.misc;

import java.util.List;

/**
 * What HeartRateStats works out from a session's samples for the detail screen.
 */
public class SportStats {
  public int heartRatePeakIndex;
  public int maxHeartRate;
  public int averageHeartRate;
  public int fatBurnMinutes;
  public int aerobicMinutes;
  public List<Integer> fatBurnIndices;
  public List<Integer> aerobicIndices;
  public float averagePace;
  public float minPace;
  public float maxPace;
  public float averageStride;
  public int averageStrideFreq;
  public int peakIndex;
  public float peakSpeed;
  public float averageSpeed;
}
