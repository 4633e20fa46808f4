/*
 * Implements Analytics with a track method that ignores every event.
 */
package com.torsazo.log;

public class GoogleAnalytics implements Analytics {
    @Override
    public void track(String event, Properties props) {
    }
}
