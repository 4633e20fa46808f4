/*
 * Type-safe constant class for Speex decoding result codes: SUCCESS is fixed at 0, and
 * END_OF_STREAM and ERROR take 1 and 2 in declaration order through swigNext.
 */
package com.torsazo.be.streaming.speex;

public final class SpeexDecodingStatus {
  public final static SpeexDecodingStatus SUCCESS = new SpeexDecodingStatus("SUCCESS", 0);
  public final static SpeexDecodingStatus END_OF_STREAM = new SpeexDecodingStatus("END_OF_STREAM");
  public final static SpeexDecodingStatus ERROR = new SpeexDecodingStatus("ERROR");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Example: swigToEnum(2) indexes swigValues[2], finds ERROR with value 2 and returns it at once.
   * swigToEnum(-1) fails the bounds check, finds no match in the scan and throws
   * IllegalArgumentException.
   */
  public static SpeexDecodingStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexDecodingStatus.class + " with value " + swigValue);
  }

  private SpeexDecodingStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * An explicit value also resets swigNext, so constants declared after it count on from value +
   * 1.
   */
  private SpeexDecodingStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpeexDecodingStatus(String swigName, SpeexDecodingStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * The order must follow the codes so the indexed fast path in swigToEnum hits.
   */
  private static SpeexDecodingStatus[] swigValues = { SUCCESS, END_OF_STREAM, ERROR };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
