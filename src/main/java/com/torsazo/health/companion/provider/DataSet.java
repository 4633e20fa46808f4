/*
 * Serializable holder for one data source's points, each carrying a data type, start and end times
 * in milliseconds and an integer value, plus the set's time bounds.
 */
package com.torsazo.health.companion.provider;

import java.io.Serializable;
import java.util.List;

/**
 * Hold a set of points for a datasource.
 */
public class DataSet implements Serializable {

  public static class Point implements Serializable {
    public String data_type;
    public long start_time_millis;
    public long end_time_millis;
    public int int_val;

  }

  public String data_source_name;
  public long min_start_time_ms;
  public long max_end_time_ms;
  public List<Point> points;
}
