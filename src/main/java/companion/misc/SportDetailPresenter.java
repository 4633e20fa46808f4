package companion.misc;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.companion.health.sport.platform.db.DbSportPointDao$Properties;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao$Properties;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;
import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import mms.DaoSession;
import mms.DbSportPoint;
import mms.DbSportSession;

/**
 * The detail screen's loader: init reads the session and its points from the sport store on the
 * worker and sets the summary and every chart's samples on the main thread (times in ms from the
 * session's start). deleteSport marks the session deleted.
 */
public class SportDetailPresenter extends BasePresenter {
  private static final double METERS_PER_MILE = 1609.344;

  private final String sportId;
  private boolean imperialUnits;
  private SportSummary summary = SportSummary.create("", "", "", SportSummary.DEFAULT_AGE);
  private boolean loaded;

  private final MutableDataObservable<SportRecord> summaryData = new MutableDataObservable<>();
  private final MutableDataObservable<List<HeartRateSample>> heartRateData = new MutableDataObservable<>();
  private final MutableDataObservable<List<StrideSample>> strideData = new MutableDataObservable<>();
  private final MutableDataObservable<List<StrideFreqSample>> strideFreqData = new MutableDataObservable<>();
  private final MutableDataObservable<List<UiTrain>> trainingData = new MutableDataObservable<>();
  private final MutableDataObservable<List<PacePoint>> paceData = new MutableDataObservable<>();
  private final MutableDataObservable<List<SpeedSample>> speedData = new MutableDataObservable<>();
  private final MutableDataObservable<List<LocationPoint>> pathData = new MutableDataObservable<>();
  private final MutableDataObservable<Boolean> deleteResult = new MutableDataObservable<>();

  public SportDetailPresenter(String sportId) {
    this.sportId = sportId;
  }

  public void setImperialUnits(boolean imperialUnits) {
    this.imperialUnits = imperialUnits;
  }

  /**
   * Its maximum heart rate sets each heart-rate sample's level.
   */
  public void setSummary(SportSummary summary) {
    this.summary = summary;
  }

  public DataObservable<SportRecord> getSummaryData() {
    return summaryData;
  }

  public DataObservable<List<HeartRateSample>> getHeartRateData() {
    return heartRateData;
  }

  public DataObservable<List<StrideSample>> getStrideData() {
    return strideData;
  }

  public DataObservable<List<StrideFreqSample>> getStrideFreqData() {
    return strideFreqData;
  }

  public DataObservable<List<UiTrain>> getTrainingData() {
    return trainingData;
  }

  public DataObservable<List<PacePoint>> getPaceData() {
    return paceData;
  }

  public DataObservable<List<SpeedSample>> getSpeedData() {
    return speedData;
  }

  public DataObservable<List<LocationPoint>> getPathData() {
    return pathData;
  }

  public DataObservable<Boolean> getDeleteResult() {
    return deleteResult;
  }

  @Override
  public synchronized void init() {
    super.init();
    if (!loaded) {
      loaded = true;
      load();
    }
  }

  private DbSportSession findSession(DaoSession dao) {
    return TextUtils.isEmpty(sportId) ? null
        : (DbSportSession) dao.getDbSportSessionDao().queryBuilder()
            .where(DbSportSessionDao$Properties.sportId.eq(sportId),
                DbSportSessionDao$Properties.isDeleted.eq(false))
            .limit(1).unique();
  }

  private void load() {
    final Context context = AppContext.getContext();
    submit(new LoadTask() {
      @Override
      public void run(final int generation) {
        DaoSession dao = SportDatabase.getInstance(context).getSession();
        final DbSportSession session = findSession(dao);
        if (session == null) {
          return;
        }
        final List<Object> rows = dao.getDbSportPointDao().queryBuilder()
            .where(DbSportPointDao$Properties.sportId.eq(sportId))
            .orderAsc(DbSportPointDao$Properties.timestamp).list();
        final List<Long> pauses = SportShareModel.pauseTimes(session.getPauseTimes());
        final List<HeartRateSample> heartRates = heartRates(rows, session.startTime, summary.maxHeartRate);
        final List<SpeedSample> speeds = speeds(rows, session.startTime, imperialUnits);
        final List<PacePoint> paces = paces(rows, imperialUnits);
        final List<StrideSample> strides = new ArrayList<>();
        final List<StrideFreqSample> strideFreqs = new ArrayList<>();
        strides(rows, session.startTime, imperialUnits, strides, strideFreqs);
        final List<UiTrain> trains = trains(session, pauses, rows);
        final List<LocationPoint> path = SportShareModel.toRoute(rows, pauses, imperialUnits);
        final SportRecord record = SportRecord.from(session);
        MainThread.getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (!isCurrent(generation)) {
              return;
            }
            summaryData.setValue(record);
            heartRateData.setValue(heartRates);
            speedData.setValue(speeds);
            paceData.setValue(paces);
            strideData.setValue(strides);
            strideFreqData.setValue(strideFreqs);
            trainingData.setValue(trains);
            pathData.setValue(path);
          }
        });
      }
    });
  }

  /**
   * Marks the session deleted in the store (on the worker); the result is true once it is.
   */
  public void deleteSport() {
    final Context context = AppContext.getContext();
    submit(new LoadTask() {
      @Override
      public void run(final int generation) {
        DaoSession dao = SportDatabase.getInstance(context).getSession();
        DbSportSession session = findSession(dao);
        final boolean deleted = session != null;
        if (deleted) {
          session.isDeleted = true;
          dao.getDbSportSessionDao().update(session);
        }
        MainThread.getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (isCurrent(generation)) {
              deleteResult.setValue(deleted);
            }
          }
        });
      }
    });
  }

  static List<HeartRateSample> heartRates(List<Object> rows, long start, int maxHeartRate) {
    List<HeartRateSample> samples = new ArrayList<>();
    for (Object row : rows) {
      DbSportPoint p = (DbSportPoint) row;
      if (p.heartRate > 0) {
        samples.add(new HeartRateSample(p.timestamp - start, (int) p.heartRate,
            HeartRateLevel.levelOf((int) p.heartRate, maxHeartRate)));
      }
    }
    return samples;
  }

  /**
   * The points' speeds (m/s) in km/h or mph.
   */
  static List<SpeedSample> speeds(List<Object> rows, long start, boolean imperial) {
    List<SpeedSample> samples = new ArrayList<>();
    for (Object row : rows) {
      DbSportPoint p = (DbSportPoint) row;
      float kmh = (float) (p.speed * 3.6);
      samples.add(new SpeedSample(p.timestamp - start, imperial ? UnitsUtility.km2Miles(kmh) : kmh));
    }
    return samples;
  }

  /**
   * Minutes each whole kilometre (mile) of the running distance took, from the first point on.
   */
  static List<PacePoint> paces(List<Object> rows, boolean imperial) {
    double unit = imperial ? METERS_PER_MILE : 1000;
    List<PacePoint> paces = new ArrayList<>();
    if (rows.isEmpty()) {
      return paces;
    }
    long splitStart = ((DbSportPoint) rows.get(0)).timestamp;
    long done = 0;
    for (Object row : rows) {
      DbSportPoint p = (DbSportPoint) row;
      long units = (long) Math.floor(p.distance / unit);
      if (units > done) {
        float minutes = (p.timestamp - splitStart) / 60000f / (units - done);
        for (long i = done; i < units; i++) {
          paces.add(new PacePoint(minutes));
        }
        done = units;
        splitStart = p.timestamp;
      }
    }
    return paces;
  }

  /**
   * Between two points with steps taken: the stride length (distance over steps, m or ft) and the
   * step frequency (steps a minute), at the later point's time.
   */
  static void strides(List<Object> rows, long start, boolean imperial, List<StrideSample> strides,
      List<StrideFreqSample> freqs) {
    for (int i = 1; i < rows.size(); i++) {
      DbSportPoint from = (DbSportPoint) rows.get(i - 1);
      DbSportPoint to = (DbSportPoint) rows.get(i);
      long steps = to.steps - from.steps;
      long ms = to.timestamp - from.timestamp;
      if (steps <= 0 || ms <= 0) {
        continue;
      }
      float stride = (float) (to.distance - from.distance) / steps;
      strides.add(new StrideSample(to.timestamp - start,
          StepLengthUnits.toDisplayStepLength(stride, imperial)));
      freqs.add(new StrideFreqSample(to.timestamp - start, steps * 60000f / ms));
    }
  }

  /**
   * Training groups and rests: a group runs until a pause time, the rest until the next point.
   */
  static List<UiTrain> trains(DbSportSession session, List<Long> pauses, List<Object> rows) {
    List<UiTrain> trains = new ArrayList<>();
    long groupStart = session.startTime;
    for (long pause : pauses) {
      if (pause <= groupStart || pause >= session.endTime) {
        continue;
      }
      long resume = session.endTime;
      for (Object row : rows) {
        long t = ((DbSportPoint) row).timestamp;
        if (t > pause) {
          resume = t;
          break;
        }
      }
      trains.add(new UiTrain(UiTrain.Type.Train, pause - groupStart));
      trains.add(new UiTrain(UiTrain.Type.Relax, resume - pause));
      groupStart = resume;
    }
    if (session.endTime > groupStart) {
      trains.add(new UiTrain(UiTrain.Type.Train, session.endTime - groupStart));
    }
    return trains;
  }
}
