package com.torsazo.speech;

/**
 * Where a recognition runs: on the recognition server (ONLINE), against the offline grammar
 * (OFFLINE), or against the offline grammar of the contacts alone (CONTACT).
 */
public enum RecognitionTaskType {
    ONLINE,
    OFFLINE,
    CONTACT
}
