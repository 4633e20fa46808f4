package com.torsazo.log.dispatch;

/**
 * Takes the JSON line of one tracked event for upload.
 */
public interface Dispatcher {

    void enqueue(String logLine);
}
