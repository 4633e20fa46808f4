/*
 * Mutable bag of settings for one recognition request: callbacks, input source, task and
 * recognizer type, feature switches, identifiers and free-form extras. SpeechService fills in
 * appKey, useOnline and networkSpeed before passing it to the engine. The copy constructor lets a
 * caller derive a variant without touching the original's extras.
 */
package com.torsazo.speech;

import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import companion.misc.AudioSource;
import companion.misc.OfflineCallback;
import companion.misc.OnlineCallback;
import companion.misc.SpeechConfig;

public class RecognizerParams {
  public enum InputType {
      Record,
      Data,
      Hotword
  }

  public OnlineCallback onlineCallback;
  public OfflineCallback offlineCallback;
  public String appKey;
  public String sessionId;

  public QaControlParam qaControl;

  public SpeechLocation location;
  public boolean useOnline;
  public boolean enableCache = true;

  public String userId;

  public boolean enableNoiseReduction;

  public boolean enableHotword;

  public boolean enableVad = false;

  public String grammar;

  public InputType inputType;
  public InputStream inputStream;

  public AudioSource audioSource;

  public BlockingQueue<short[]> audioQueue;

  public RecognitionTaskType taskType;
  public OnlineRecognizerFactory.RecognizerType recognizerType;

  public String sceneId;

  public boolean enableSpeaker = false;

  public int timeoutMs;

  public String hotwordName;

  public int retryCount;

  public String deviceId;

  public String locale = SpeechConfig.DEFAULT_LOCALE;

  /**
   * Final and created for each instance, so every object owns its own map.
   */
  public final Map<String, String> extras = new HashMap<String, String>();

  public int networkSpeed;

  public String traceId;

  public String sessionToken;

  public String vocabId;

  public String userAgent;

  /**
   * Keeps the field defaults: enableCache true, enableVad and enableSpeaker false, locale from
   * SpeechConfig, and every other field null, false or 0.
   */
  public RecognizerParams() {}
  /**
   * Shallow copy: callbacks, inputStream, audioQueue, location and qaControl are shared with the
   * source, so reading the copy's stream consumes the same stream. A null source throws
   * NullPointerException.
   */
  public RecognizerParams(RecognizerParams params) {
    this.onlineCallback = params.onlineCallback;
    this.offlineCallback = params.offlineCallback;
    this.appKey = params.appKey;
    this.sessionId = params.sessionId;
    this.qaControl = params.qaControl;
    this.location = params.location;
    this.useOnline = params.useOnline;
    this.enableCache = params.enableCache;
    this.userId = params.userId;
    this.enableNoiseReduction = params.enableNoiseReduction;
    this.enableHotword = params.enableHotword;
    this.enableVad = params.enableVad;
    this.grammar = params.grammar;
    this.inputType = params.inputType;
    this.inputStream = params.inputStream;
    this.audioSource = params.audioSource;
    this.audioQueue = params.audioQueue;
    this.taskType = params.taskType;
    this.recognizerType = params.recognizerType;
    this.sceneId = params.sceneId;
    this.enableSpeaker = params.enableSpeaker;
    this.timeoutMs = params.timeoutMs;
    this.hotwordName = params.hotwordName;
    this.retryCount = params.retryCount;
    this.deviceId = params.deviceId;
    this.locale = params.locale;
    this.networkSpeed = params.networkSpeed;
    this.traceId = params.traceId;
    this.sessionToken = params.sessionToken;
    this.vocabId = params.vocabId;
    this.userAgent = params.userAgent;
    // Only extras gets its own entries, so putting into the copy's map leaves the source's map
    // unchanged.
    this.extras.putAll(params.extras);
  }
}
