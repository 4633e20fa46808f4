/*
 * Type-safe constant class mapping each Speex band to an integer code for native code: NARROWBAND
 * is fixed at 0, and WIDEBAND takes the next code, 1, from the swigNext counter.
 */
package com.torsazo.be.streaming.speex;

public final class SpeexBand {
  public final static SpeexBand NARROWBAND = new SpeexBand("NARROWBAND", 0);
  public final static SpeexBand WIDEBAND = new SpeexBand("WIDEBAND");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static SpeexBand swigToEnum(int swigValue) {
    // The fast path uses the code as an array index, a linear scan covers codes that are not
    // dense, and an unknown code such as 5 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexBand.class + " with value " + swigValue);
  }

  private SpeexBand(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexBand(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpeexBand(String swigName, SpeexBand swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static SpeexBand[] swigValues = { NARROWBAND, WIDEBAND };
  /**
   * Its 0 initializer runs after the constants are built, so it only steers the constructors
   * during class setup.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
