package com.torsazo.watch.timesync;

/**
 * The phone's clock as /datetime/time_changed carries it (JSON through fastjson).
 */
public class DateTimeData {
    public long companionTime;
    public String timeZone;
    public boolean is24Hour;
}
