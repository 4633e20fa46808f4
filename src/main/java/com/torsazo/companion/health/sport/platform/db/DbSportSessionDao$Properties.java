/*
 * greenDAO Property descriptors for the 18 SPORT_SESSION columns, with ordinals 0 to 17 in the
 * order DbSportSessionDao creates and reads them; its bind positions are ordinal + 1. The enum
 * fields are typed Integer because their ordinals are stored, and the Boolean ones are stored as
 * INTEGER 0 or 1.
 */
package com.torsazo.companion.health.sport.platform.db;

import de.greenrobot.dao.Property;

public class DbSportSessionDao$Properties {
    public final static Property sessionId = new Property(0, Long.class, "id", true, "_id");
    public final static Property timestamp = new Property(1, Long.class, "timestamp", false, "timestamp");
    /**
     * Property name type and column sport_type back the sportType field.
     */
    public final static Property sportType = new Property(2, Integer.class, "type", false, "sport_type");
    public final static Property targetValue = new Property(3, Double.class, "targetValue", false, "targetValue");
    public final static Property targetType = new Property(4, Integer.class, "targetType", false, "targetType");
    /**
     * Field, property and column names differ here: startTime is property startTimestamp in column
     * start_time, and endTime is stopTimestamp in end_time.
     */
    public final static Property startTime = new Property(5, Long.class, "startTimestamp", false, "start_time");
    public final static Property endTime = new Property(6, Long.class, "stopTimestamp", false, "end_time");
    public final static Property duration = new Property(7, Long.class, "duration", false, "duration");
    public final static Property distance = new Property(8, Long.class, "distance", false, "distance");
    public final static Property calorie = new Property(9, Long.class, "calorie", false, "calorie");
    public final static Property heartRate = new Property(10, Long.class, "heartRate", false, "heart");
    public final static Property steps = new Property(11, Long.class, "steps", false, "steps");
    public final static Property pauseTimes = new Property(12, String.class, "pauseTimes", false, "pause_times");
    public final static Property currentRunning = new Property(13, Integer.class, "currentRunning", false, "current_running");
    public final static Property isDeleted = new Property(14, Boolean.class, "isDeleted", false, "is_deleted");
    public final static Property accountId = new Property(15, String.class, "accountId", false, "account_id");
    public final static Property sportId = new Property(16, String.class, "sportId", false, "sport_id");
    public final static Property uploaded = new Property(17, Boolean.class, "uploaded", false, "uploaded");
}
