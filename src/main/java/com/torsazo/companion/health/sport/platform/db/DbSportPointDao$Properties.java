/*
 * greenDAO Property descriptors for the SPORT_POINT columns, each giving ordinal, Java type,
 * property name, primary-key flag and column name. Ordinals 0 to 9 follow the column order that
 * DbSportPointDao creates, binds and reads, so both must change together. Only pointId is a
 * primary key, mapped to _id.
 */
package com.torsazo.companion.health.sport.platform.db;

import de.greenrobot.dao.Property;

public class DbSportPointDao$Properties {
    public final static Property pointId = new Property(0, Long.class, "id", true, "_id");
    public final static Property timestamp = new Property(1, Long.class, "timestamp", false, "timestamp");
    public final static Property sportId = new Property(2, String.class, "sportId", false, "sport_id");
    public final static Property distance = new Property(3, Long.class, "distance", false, "distance");
    public final static Property heartRate = new Property(4, Long.class, "heart", false, "heart");
    public final static Property steps = new Property(5, Long.class, "steps", false, "steps");
    public final static Property speed = new Property(6, Double.class, "speed", false, "speed");
    public final static Property longitude = new Property(7, Double.class, "longitude", false, "longitude");
    public final static Property latitude = new Property(8, Double.class, "latitude", false, "latitude");
    public final static Property accuracy = new Property(9, Long.class, "accuracy", false, "accuracy");
}
