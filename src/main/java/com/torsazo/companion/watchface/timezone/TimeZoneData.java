/*
 * A serializable record of one zone's id, display name and isCurrent flag, and sorting places
 * entries flagged isCurrent ahead of all others.
 */
package com.torsazo.companion.watchface.timezone;

import java.io.Serializable;

public class TimeZoneData implements Serializable, Comparable<TimeZoneData> {
  public String id;
  public String displayName;
  public boolean isCurrent;

  @Override
  public int compareTo(TimeZoneData another) {
    return this.isCurrent == another.isCurrent ? 0 : this.isCurrent ? -1 : 1;
  }
}
