package companion.misc;

/**
 * One step frequency of a session (steps a minute); the chart reads it as the sample's value.
 */
public class StrideFreqSample extends StrideSample {
  public StrideFreqSample(long time, float strideFreq) {
    super(time, strideFreq);
  }

  public float getStrideFreq() {
    return getStride();
  }
}
