/*
 * Serializable bundle of speech capture settings; the constructor fills audio defaults and the
 * device model, leaving ids, build, trigger and modes for callers to set.
 */
package com.torsazo.wear.voicesearch;

import android.os.Build;

import java.io.Serializable;

public class SpeechParam implements Serializable {

  public int versionCode;
  public String model;
  public boolean encoded;
  public String bandMode;
  public int quality;
  public int sampleRate;
  public int frameSize;
  public String watchDeviceId;
  public String watchBuild;
  public String triggerType;
  public int frameNumber;
  public String startMode;
  public String userId;

  /**
   * Defaults are a 16000 Hz sample rate, frame size 70, three frames, quality 8, unencoded.
   */
  public SpeechParam() {
    this.model = Build.MODEL;
    this.encoded = false;
    this.bandMode = "wb";
    this.quality = 8;
    this.sampleRate = 16000;
    this.frameSize = 70;
    this.frameNumber = 3;
  }
}
