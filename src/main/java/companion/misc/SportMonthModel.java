package companion.misc;

import android.content.Context;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao$Properties;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mms.DbSportSession;

/**
 * The stored, not deleted sport sessions of a period, newest first, for the health center's day
 * pages and the monthly sport history. load reads the sport store on the worker and sets the
 * records on the main thread.
 */
public class SportMonthModel extends BasePresenter {

  public static class SportDayRecord {
    public Date date;
    public String sportId;
    public SportType type;
    public SportType sportType;
    public long durationMs;
    public long startTime;
    public int percent;
  }

  private final MutableDataObservable<List<SportDayRecord>> records = new MutableDataObservable<>();

  public DataObservable<List<SportDayRecord>> getRecords() {
    return records;
  }

  /**
   * Sessions that started from start to end (ms, both included).
   */
  public void load(final long start, final long end) {
    final Context context = AppContext.getContext();
    submit(new LoadTask() {
      @Override
      public void run(final int generation) {
        List<Object> sessions = SportDatabase.getInstance(context).getSession()
            .getDbSportSessionDao().queryBuilder()
            .where(DbSportSessionDao$Properties.startTime.between(start, end),
                DbSportSessionDao$Properties.isDeleted.eq(false))
            .orderDesc(DbSportSessionDao$Properties.startTime).list();
        final List<SportDayRecord> list = new ArrayList<>();
        for (Object o : sessions) {
          list.add(toRecord((DbSportSession) o));
        }
        MainThread.getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (isCurrent(generation)) {
              records.setValue(list);
            }
          }
        });
      }
    });
  }

  private static SportDayRecord toRecord(DbSportSession session) {
    SportDayRecord record = new SportDayRecord();
    record.date = new Date(session.startTime);
    record.sportId = session.sportId;
    record.type = session.sportType;
    record.sportType = session.sportType;
    record.durationMs = session.duration;
    record.startTime = session.startTime;
    record.percent = completionPercent(session);
    return record;
  }

  /**
   * How much of the session's target was reached, 0 to 100; 0 without a target. Speed in m/s
   * and pace in s/km are averages over the whole session; for pace a lower value is better.
   */
  static int completionPercent(DbSportSession session) {
    SportDataType type = session.targetType;
    double target = session.targetValue;
    if (type == null || target <= 0) {
      return 0;
    }
    double reached;
    switch (type) {
      case Duration:
        reached = session.duration / target;
        break;
      case Distance:
        reached = session.distance / target;
        break;
      case Calorie:
        reached = session.calorie / target;
        break;
      case HeartRate:
        reached = session.heartRate / target;
        break;
      case Steps:
        reached = session.steps / target;
        break;
      case Speed:
        reached = session.duration <= 0 ? 0 : session.distance * 1000d / session.duration / target;
        break;
      default:
        reached = session.distance <= 0 ? 0 : target / (session.duration / (double) session.distance);
        break;
    }
    return (int) Math.min(100, Math.round(reached * 100));
  }
}
