package com.torsazo.speech.offline.recognizer;

import companion.misc.SpeechLog;

public class ModelInitException extends Exception {
  /**
   * Every construction logs the fixed message through SpeechLog.error, whether or not the exception is ever
   * thrown.
   */
  public ModelInitException() {
    super();
    SpeechLog.error("ModelInitException", "Error occurs during the initialization of recognizer.");
  }
}
