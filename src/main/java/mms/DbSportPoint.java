package mms;

/**
 * One sampled point of a sport session (table SPORT_POINT), joined to it by sportId.
 */
public class DbSportPoint {
    public Long pointId;
    public long timestamp;
    public String sportId;
    public long distance;
    public long heartRate;
    public long steps;
    public long accuracy;
    public double speed;
    public double longitude;
    public double latitude;
}
