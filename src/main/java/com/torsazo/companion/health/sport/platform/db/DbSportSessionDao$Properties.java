package com.torsazo.companion.health.sport.platform.db;

import mms.cro;

/**
 * Offsets and column names mirror createTable and readEntity. The enum fields are declared Integer
 * because their columns hold the ordinal, and isDeleted and uploaded are Boolean though stored as
 * 1 or 0.
 */
public class DbSportSessionDao$Properties {
    public final static cro sessionId = new cro(0, Long.class, "id", true, "_id");
    public final static cro timestamp = new cro(1, Long.class, "timestamp", false, "timestamp");
    public final static cro sportType = new cro(2, Integer.class, "type", false, "sport_type");
    public final static cro targetValue = new cro(3, Double.class, "targetValue", false, "targetValue");
    public final static cro targetType = new cro(4, Integer.class, "targetType", false, "targetType");
    public final static cro startTime = new cro(5, Long.class, "startTimestamp", false, "start_time");
    public final static cro endTime = new cro(6, Long.class, "stopTimestamp", false, "end_time");
    public final static cro duration = new cro(7, Long.class, "duration", false, "duration");
    public final static cro distance = new cro(8, Long.class, "distance", false, "distance");
    public final static cro calorie = new cro(9, Long.class, "calorie", false, "calorie");
    public final static cro heartRate = new cro(10, Long.class, "heartRate", false, "heart");
    public final static cro steps = new cro(11, Long.class, "steps", false, "steps");
    public final static cro pauseTimes = new cro(12, String.class, "pauseTimes", false, "pause_times");
    public final static cro currentRunning = new cro(13, Integer.class, "currentRunning", false, "current_running");
    public final static cro isDeleted = new cro(14, Boolean.class, "isDeleted", false, "is_deleted");
    public final static cro accountId = new cro(15, String.class, "accountId", false, "account_id");
    public final static cro sportId = new cro(16, String.class, "sportId", false, "sport_id");
    public final static cro uploaded = new cro(17, Boolean.class, "uploaded", false, "uploaded");
}
