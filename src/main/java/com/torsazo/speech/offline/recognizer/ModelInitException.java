package com.torsazo.speech.offline.recognizer;

import mms.ckq;

public class ModelInitException extends Exception {
  /**
   * Every construction logs the fixed message through ckq.b, whether or not the exception is ever
   * thrown.
   */
  public ModelInitException() {
    super();
    ckq.b("ModelInitException", "Error occurs during the initialization of recognizer.");
  }
}
