package companion.misc;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.companion.health.sport.platform.db.DbSportPointDao$Properties;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao$Properties;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;

import java.util.ArrayList;
import java.util.List;

import mms.DaoSession;
import mms.DbSportPoint;
import mms.DbSportSession;

/**
 * The share screen's loader: init reads the session and its points from the sport store on the
 * worker and sets the record and the route on the main thread; a session that is not stored (or
 * is deleted) sets the finish event instead.
 */
public class SportShareModel extends BasePresenter {
  private static final double METERS_PER_MILE = 1609.344;

  private final String sportId;
  private boolean imperialUnits;
  private boolean loaded;
  private final MutableDataObservable<SportRecord> record = new MutableDataObservable<>();
  private final MutableDataObservable<List<LocationPoint>> route = new MutableDataObservable<>();
  private final MutableDataObservable<Boolean> finishEvent = new MutableDataObservable<>();

  public SportShareModel(String sportId) {
    this.sportId = sportId;
  }

  /**
   * Route labels count miles instead of kilometres.
   */
  public void setImperialUnits(boolean imperialUnits) {
    this.imperialUnits = imperialUnits;
  }

  public DataObservable<SportRecord> getRecord() {
    return record;
  }

  public DataObservable<List<LocationPoint>> getRoute() {
    return route;
  }

  public DataObservable<Boolean> getFinishEvent() {
    return finishEvent;
  }

  @Override
  public synchronized void init() {
    super.init();
    if (!loaded) {
      loaded = true;
      load();
    }
  }

  private void load() {
    final Context context = AppContext.getContext();
    submit(new LoadTask() {
      @Override
      public void run(final int generation) {
        DaoSession dao = SportDatabase.getInstance(context).getSession();
        DbSportSession session = TextUtils.isEmpty(sportId) ? null
            : (DbSportSession) dao.getDbSportSessionDao().queryBuilder()
                .where(DbSportSessionDao$Properties.sportId.eq(sportId),
                    DbSportSessionDao$Properties.isDeleted.eq(false))
                .limit(1).unique();
        final SportRecord sportRecord = session == null ? null : SportRecord.from(session);
        final List<LocationPoint> points = new ArrayList<>();
        if (session != null) {
          List<Object> rows = dao.getDbSportPointDao().queryBuilder()
              .where(DbSportPointDao$Properties.sportId.eq(sportId))
              .orderAsc(DbSportPointDao$Properties.timestamp).list();
          points.addAll(toRoute(rows, pauseTimes(session.getPauseTimes()), imperialUnits));
        }
        MainThread.getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (!isCurrent(generation)) {
              return;
            }
            if (sportRecord == null) {
              finishEvent.setValue(true);
            } else {
              record.setValue(sportRecord);
              route.setValue(points);
            }
          }
        });
      }
    });
  }

  /**
   * The session's pause times: ms since the epoch, separated by commas; unreadable entries are
   * skipped.
   */
  static List<Long> pauseTimes(String text) {
    List<Long> times = new ArrayList<>();
    for (String part : text.split(",")) {
      try {
        times.add(Long.parseLong(part.trim()));
      } catch (NumberFormatException e) {
        // not a time
      }
    }
    return times;
  }

  /**
   * Points (in time order) as route points: speed from m/s to km/h, the whole kilometre (or mile)
   * of the point's running distance where it is first reached, and a break on the first point
   * after each pause time.
   */
  static List<LocationPoint> toRoute(List<Object> rows, List<Long> pauses, boolean imperial) {
    double unit = imperial ? METERS_PER_MILE : 1000;
    List<LocationPoint> points = new ArrayList<>();
    long lastUnit = 0;
    long previousTime = Long.MIN_VALUE;
    for (Object row : rows) {
      DbSportPoint p = (DbSportPoint) row;
      LocationPoint point = new LocationPoint();
      point.latitude = p.latitude;
      point.longitude = p.longitude;
      point.speed = p.speed * 3.6;
      point.time = p.timestamp;
      long units = (long) Math.floor(p.distance / unit);
      if (units > lastUnit) {
        point.label = units;
        lastUnit = units;
      }
      for (long pause : pauses) {
        if (previousTime != Long.MIN_VALUE && pause >= previousTime && pause < p.timestamp) {
          point.isBreak = true;
        }
      }
      previousTime = p.timestamp;
      points.add(point);
    }
    return points;
  }
}
