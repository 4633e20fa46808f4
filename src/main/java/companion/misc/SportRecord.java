package companion.misc;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;

import java.util.Date;

import mms.DbSportSession;

/**
 * One stored sport session as the sport screens show it. Times in ms since the epoch, duration in
 * ms (durationMs and duration are the same value), distance in m.
 */
public class SportRecord {
  public long durationMs;
  public long duration;
  public int distance;
  public long calorie;
  public long heartRate;
  public long steps;
  public long startTime;
  public long endTime;
  public Date date;
  public SportDataType targetType;
  public double targetValue;
  private int completionPercent;

  public static SportRecord from(DbSportSession session) {
    SportRecord record = new SportRecord();
    record.durationMs = session.duration;
    record.duration = session.duration;
    record.distance = (int) session.distance;
    record.calorie = session.calorie;
    record.heartRate = session.heartRate;
    record.steps = session.steps;
    record.startTime = session.startTime;
    record.endTime = session.endTime;
    record.date = new Date(session.startTime);
    record.targetType = session.targetType;
    record.targetValue = session.targetValue;
    record.completionPercent = SportMonthModel.completionPercent(session);
    return record;
  }

  /**
   * How much of the target was reached, 0 to 100 (SportMonthModel's rule).
   */
  public float getCompletionPercent() {
    return completionPercent;
  }
}
