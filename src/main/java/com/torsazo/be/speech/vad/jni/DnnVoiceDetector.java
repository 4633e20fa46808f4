/*
 * Java handle for a native voice detector that is built from a model directory. Every call
 * forwards the stored native pointer and this object to the vadJNI bridge. Handlers are attached
 * as VoiceEventInterface objects. The native memory is freed once, by delete or finalize.
 */
package com.torsazo.be.speech.vad.jni;

public class DnnVoiceDetector {
  private long swigCPtr;
  /**
   * True only while this wrapper must free the native object.
   */
  protected boolean swigCMemOwn;

  protected DnnVoiceDetector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DnnVoiceDetector obj) {
    // A null wrapper maps to the zero pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and guarded by the pointer, so a second call, or finalize after an explicit
   * delete, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clears ownership before the native free, so the free runs at most once.
        swigCMemOwn = false;
        vadJNI.delete_DnnVoiceDetector(swigCPtr);
      }
      // Zeroed even when not owned, so later calls pass zero to native code.
      swigCPtr = 0;
    }
  }

  public DnnVoiceDetector(String modelDir) {
    // Owns the detector it creates, so delete frees it.
    this(vadJNI.new_DnnVoiceDetector(modelDir), true);
  }

  public void StartProcessing() {
    vadJNI.DnnVoiceDetector_StartProcessing(swigCPtr, this);
  }

  public void EndProcessing() {
    vadJNI.DnnVoiceDetector_EndProcessing(swigCPtr, this);
  }

  public void SetSilenceThreshold(int position) {
    vadJNI.DnnVoiceDetector_SetSilenceThreshold(swigCPtr, this, position);
  }

  public void SetSpeechThreshold(int position) {
    vadJNI.DnnVoiceDetector_SetSpeechThreshold(swigCPtr, this, position);
  }

  public void ProcessSpeechFrameAsByte(byte[] voiceData, int length) {
    vadJNI.DnnVoiceDetector_ProcessSpeechFrameAsByte(swigCPtr, this, voiceData, length);
  }

  public void SetVoiceEventHandler(VoiceEventInterface event) {
    // Sends the handler's native pointer, or zero for null, together with the Java object.
    vadJNI.DnnVoiceDetector_SetVoiceEventHandler(swigCPtr, this, VoiceEventInterface.getCPtr(event), event);
  }

}
