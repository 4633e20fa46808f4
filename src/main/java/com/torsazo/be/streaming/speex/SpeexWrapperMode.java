/*
 * Type-safe constant class for the wrapper's direction, ENCODE as 0 and DECODE as 1. SpeexWrapper
 * passes these integer codes to native code when it creates its native object.
 */
package com.torsazo.be.streaming.speex;

public final class SpeexWrapperMode {
  public final static SpeexWrapperMode ENCODE = new SpeexWrapperMode("ENCODE", 0);
  public final static SpeexWrapperMode DECODE = new SpeexWrapperMode("DECODE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static SpeexWrapperMode swigToEnum(int swigValue) {
    // Indexed lookup first, then a linear scan, otherwise IllegalArgumentException; for example, 1
    // returns DECODE and 2 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexWrapperMode.class + " with value " + swigValue);
  }

  private SpeexWrapperMode(String swigName) {
    this.swigName = swigName;
    // Takes the next code from swigNext, so DECODE gets 1 after ENCODE has set swigNext to 1.
    this.swigValue = swigNext++;
  }

  private SpeexWrapperMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpeexWrapperMode(String swigName, SpeexWrapperMode swigEnum) {
    // Alias constructor: shares another constant's code and continues the numbering after it.
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static SpeexWrapperMode[] swigValues = { ENCODE, DECODE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
