package com.torsazo.companion.health.sport.platform.db;

import mms.cro;

/**
 * The first argument is the column offset used by readEntity and the last is the column name in
 * createTable; both must stay in step with the DAO. The name string can differ from the field, as
 * with "id" and "heart".
 */
public class DbSportPointDao$Properties {
    public final static cro pointId = new cro(0, Long.class, "id", true, "_id");
    public final static cro timestamp = new cro(1, Long.class, "timestamp", false, "timestamp");
    public final static cro sportId = new cro(2, String.class, "sportId", false, "sport_id");
    public final static cro distance = new cro(3, Long.class, "distance", false, "distance");
    public final static cro heartRate = new cro(4, Long.class, "heart", false, "heart");
    public final static cro steps = new cro(5, Long.class, "steps", false, "steps");
    public final static cro speed = new cro(6, Double.class, "speed", false, "speed");
    public final static cro longitude = new cro(7, Double.class, "longitude", false, "longitude");
    public final static cro latitude = new cro(8, Double.class, "latitude", false, "latitude");
    public final static cro accuracy = new cro(9, Long.class, "accuracy", false, "accuracy");
}
