/*
 * Java peer of a native voice-event object, registered with the native side as a SWIG director.
 * Ownership of the native memory moves between Java and native code through the two ownership
 * methods. delete frees the native object only while Java owns it. Each event method forwards its
 * position to vadJNI.
 */
package com.torsazo.be.speech.vad.jni;

public class VoiceEventInterface {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected VoiceEventInterface(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VoiceEventInterface obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        vadJNI.delete_VoiceEventInterface(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership first, so delete only zeroes the pointer and the native object survives.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Native code now manages the object's lifetime, and Java delete will no longer free it.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    vadJNI.VoiceEventInterface_change_ownership(this, swigCPtr, false);
  }

  /**
   * Java owns the object again, so delete frees it.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    vadJNI.VoiceEventInterface_change_ownership(this, swigCPtr, true);
  }

  public VoiceEventInterface() {
    this(vadJNI.new_VoiceEventInterface(), true);
    // Must come after the delegating constructor, because it needs the native pointer just
    // created.
    vadJNI.VoiceEventInterface_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void OnSilenceDetected(int activePosition) {
    vadJNI.VoiceEventInterface_OnSilenceDetected(swigCPtr, this, activePosition);
  }

  public void OnSpeechDetected(int activePosition) {
    vadJNI.VoiceEventInterface_OnSpeechDetected(swigCPtr, this, activePosition);
  }

  public void OnShortpauseDetected(int pausePosition) {
    vadJNI.VoiceEventInterface_OnShortpauseDetected(swigCPtr, this, pausePosition);
  }

}
