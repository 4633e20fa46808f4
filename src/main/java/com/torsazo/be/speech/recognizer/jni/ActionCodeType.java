package com.torsazo.be.speech.recognizer.jni;

/**
 * The speech SDK's action codes that a rewritten contact result carries (its name is written into
 * the reply as "actionCode").
 */
public enum ActionCodeType {
    CALL,
    SMS,
    VOICE_ACTIONS
}
