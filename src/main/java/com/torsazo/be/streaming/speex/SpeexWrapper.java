/*
 * Java handle around a native Speex object from the speex_jni library. The public constructor
 * creates the native object from band, quality and mode codes, and Encode and the frame-size
 * getters pass the stored pointer to speexJNI. delete frees the native object once, and only when
 * this instance owns it; finalize calls delete as a fallback.
 */
package com.torsazo.be.streaming.speex;

public class SpeexWrapper {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  static {
    // Loaded once when the class initializes, before any speexJNI call.
    System.loadLibrary("speex_jni");
  }

  protected SpeexWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SpeexWrapper obj) {
    // A null wrapper maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Clearing ownership and the pointer makes later calls, including the one from finalize, do
    // nothing; synchronized keeps two callers from freeing the same pointer.
    if(swigCPtr != 0)
    {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        speexJNI.delete_SpeexWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public  SpeexWrapper(SpeexBand band, int quality, SpeexWrapperMode mode) {
    // Passes the integer codes rather than the enum objects, and takes ownership of the new native
    // object.
    this(speexJNI.new_SpeexWrapper(band.swigValue(), quality, mode.swigValue()), true);
  }

  public  int Encode(short[] lin, byte[] encoded, int lin_size) {
    return speexJNI.SpeexWrapper_Encode(swigCPtr, this, lin, encoded, lin_size);
  }

  public  int GetInputFrameSize() {
    return speexJNI.SpeexWrapper_GetInputFrameSize(swigCPtr, this);
  }

  public int GetOutputFrameSize()
  {
    return speexJNI.SpeexWrapper_GetOutputFrameSize(swigCPtr, this);
  }
}
