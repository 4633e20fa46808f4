/*
 * Answers DetailProvider lookups by mapping a method name onto one of five getters and returning
 * that getter's result. The base getters return a fixed control object and new empty JSON objects
 * for client action, client data and language output. getQuery requires the protected query field
 * to be set first. The protected key constants and the query field are open to subclasses.
 */
package com.torsazo.speech.offline.semantic.lite;

import com.alibaba.fastjson.JSONObject;

import companion.misc.DetailProvider;

public class OfflineQueryAnalyzer implements DetailProvider {
  protected final String keyExecType = "execType";
  protected final String keyVoiceControl = "voiceControl";
  protected final String keyAction = "action";
  protected final String valueAuto = "auto";
  protected final String keyExtras = "extras";
  protected final String keyDisplayText = "displayText";
  protected final String keyTts = "tts";
  private final String valueVoiceAction = "voice_action";
  private final String valueEnd = "end";
  protected String query = null;

  public OfflineQueryAnalyzer() {
  }

  @Override
  public Object getDetail(String methodName) {
    // The name is upper-cased before valueOf, so "get_query" and "GET_QUERY" both match. A name
    // outside DetailMethods throws IllegalArgumentException, and a null name throws
    // NullPointerException.
    OfflineQueryAnalyzer.DetailMethods detailMethods =
        OfflineQueryAnalyzer.DetailMethods.valueOf(methodName.toUpperCase());
    Object result = null;
    switch(detailMethods) {
      case GET_CONTROL:
        result = this.getControl();
        break;
      case GET_CLIENT_ACTION:
        result = this.getClientAction();
        break;
      case GET_CLIENT_DATA:
        result = this.getClientData();
        break;
      case GET_LANGUAGE_OUTPUT:
        result = this.getLanguageOutput();
        break;
      case GET_QUERY:
        result = this.getQuery();
    }

    return result;
  }

  /**
   * Always holds the same two entries, written as literals that equal the values of the constants:
   * execType is voice_action and voiceControl is end.
   */
  public JSONObject getControl() {
    JSONObject controlObject = new JSONObject();
    controlObject.put("execType", "voice_action");
    controlObject.put("voiceControl", "end");
    return controlObject;
  }

  public JSONObject getClientAction() {
    return new JSONObject();
  }

  public JSONObject getLanguageOutput() {
    return new JSONObject();
  }

  /**
   * Throws rather than returning null while query is unset.
   */
  public String getQuery() {
    if(this.query == null) {
      throw new RuntimeException("[SpeechSDK]OfflineQueryLitePls set the query first!");
    } else {
      return this.query;
    }
  }

  public JSONObject getClientData() {
    return new JSONObject();
  }

  /**
   * Each constant is the upper-cased form of a name that getDetail accepts.
   */
  public static enum DetailMethods {
    GET_CONTROL,
    GET_CLIENT_ACTION,
    GET_CLIENT_DATA,
    GET_LANGUAGE_OUTPUT,
    GET_QUERY;

    private DetailMethods() {
    }
  }
}
