package com.torsazo.log;

/**
 * Receives tracked events: an event name with its properties.
 */
public interface Analytics {
    void track(String event, Properties properties);
}
