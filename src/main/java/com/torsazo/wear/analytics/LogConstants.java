package com.torsazo.wear.analytics;

public class LogConstants {

    /**
     * The modules that track events; CompanionTracker keeps a builder and a page tracker for each.
     */
    public static class Module {
        public static final String FITNESS = "fitness";
        public static final String HEALTH = "health";
        public static final String MUSIC = "music";
        public static final String PUSH = "push";
        public static final String COMPANION = "companion";
    }
}
