package companion.misc;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.core.data.pojo.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The health records of the local store by day, week and month, index 0 the oldest period and the
 * last one the current. Day lists hold steps and exercise per half hour (column 0 to 47, exercise in
 * seconds) and the active hours (hour of day); week and month lists hold one item a day up to today
 * (column = day of the week from Monday, or day of the month from 0) with the day's steps, exercise
 * minutes and active hours. The periods reach back to the oldest stored day, and at least 30 days,
 * 12 weeks and 12 months. Each write to the store drops the statistics read so far. While anyone
 * listens, each write also recomputes them on a worker; the listeners hear true when that starts
 * and false when it has ended, on the main thread.
 */
public class HealthRecordManager {
    private static final int MIN_DAYS = 30;
    private static final int MIN_WEEKS = 12;
    private static final int MIN_MONTHS = 12;
    private static HealthRecordManager instance;

    private final SportDataSource dataSource;
    private final StatsCalculator calculator;
    private DataSubscription storeSubscription;
    private final List<OnLoadingListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile SparseArray<SportStatistic> stats;

    public interface OnLoadingListener {
        void onLoadingChanged(boolean isLoading);
    }

    /**
     * A week from Monday 00:00 to the last ms of Sunday, in ms.
     */
    public static class TimeRange {
        public long start;
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static synchronized HealthRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new HealthRecordManager(SportDataSourceProvider.get());
        }
        return instance;
    }

    private HealthRecordManager(SportDataSource dataSource) {
        this.dataSource = dataSource;
        calculator = new StatsCalculator(dataSource);
        Bind.subscribe(dataSource.observeTimeChanges(), new DataChangeListener() {
            @Override
            public void update(DataObservable data, Object value) {
                stats = null;
            }
        });
    }

    /**
     * While anyone listens, each write to the store reloads the statistics; the first listener
     * starts from a fresh load.
     */
    public synchronized void addListener(OnLoadingListener listener) {
        if (listeners.isEmpty()) {
            stats = null;
            storeSubscription = Bind.subscribe(dataSource.observeTimeChanges(), new DataChangeListener() {
                @Override
                public void update(DataObservable data, Object value) {
                    reload();
                }
            });
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(OnLoadingListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && storeSubscription != null) {
            storeSubscription.unsubscribe();
            storeSubscription = null;
            stats = null;
        }
    }

    /** Day starts in ms, oldest first, the last one today. */
    public List<Long> getDayTimes() {
        Calendar day = CalendarUtils.getStartOfDay(System.currentTimeMillis());
        Calendar first = (Calendar) day.clone();
        first.add(Calendar.DAY_OF_MONTH, 1 - MIN_DAYS);
        Calendar oldest = oldestDay();
        if (oldest != null && oldest.before(first)) {
            first = oldest;
        }
        List<Long> times = new ArrayList<>();
        for (Calendar c = first; !c.after(day); c.add(Calendar.DAY_OF_MONTH, 1)) {
            times.add(c.getTimeInMillis());
        }
        return times;
    }

    /** Weeks from Monday to Sunday, oldest first, the last one this week. */
    public List<TimeRange> getWeekRanges() {
        Calendar week = weekStart(CalendarUtils.getStartOfDay(System.currentTimeMillis()));
        Calendar first = (Calendar) week.clone();
        first.add(Calendar.WEEK_OF_YEAR, 1 - MIN_WEEKS);
        Calendar oldest = oldestDay();
        if (oldest != null && weekStart(oldest).before(first)) {
            first = weekStart(oldest);
        }
        List<TimeRange> ranges = new ArrayList<>();
        for (Calendar c = first; !c.after(week); c.add(Calendar.DAY_OF_MONTH, 7)) {
            Calendar next = (Calendar) c.clone();
            next.add(Calendar.DAY_OF_MONTH, 7);
            ranges.add(new TimeRange(c.getTimeInMillis(), next.getTimeInMillis() - 1));
        }
        return ranges;
    }

    /** Month starts in ms, oldest first, the last one this month. */
    public List<Long> getMonthTimes() {
        Calendar month = CalendarUtils.getStartOfDay(System.currentTimeMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar first = (Calendar) month.clone();
        first.add(Calendar.MONTH, 1 - MIN_MONTHS);
        Calendar oldest = oldestDay();
        if (oldest != null) {
            oldest.set(Calendar.DAY_OF_MONTH, 1);
            if (oldest.before(first)) {
                first = oldest;
            }
        }
        List<Long> times = new ArrayList<>();
        for (Calendar c = first; !c.after(month); c.add(Calendar.MONTH, 1)) {
            times.add(c.getTimeInMillis());
        }
        return times;
    }

    /**
     * The day at index of getDayTimes: steps and exercise seconds per half hour, active hours.
     */
    public void loadDayData(List<Recorder.Item> steps, List<Recorder.Item> time, List<Integer> count,
                            int index) {
        List<Long> days = getDayTimes();
        if (index < 0 || index >= days.size()) {
            return;
        }
        loadDay(days.get(index), steps, time, count);
    }

    /**
     * The day starting at dayStartMs: steps and exercise seconds per half hour, active hours.
     */
    void loadDay(long dayStartMs, List<Recorder.Item> steps, List<Recorder.Item> time, List<Integer> count) {
        int dayStart = (int) TimeUnit.MILLISECONDS.toSeconds(dayStartMs);
        SportStatistic day = stats().get(dayStart);
        if (day == null) {
            return;
        }
        SparseIntArray stepArray = day.getArrayFor(DataType.Step);
        for (int i = 0; i < stepArray.size(); i++) {
            steps.add(new Recorder.Item((stepArray.keyAt(i) - dayStart) / 1800, stepArray.valueAt(i)));
        }
        SparseIntArray exercise = day.getArrayFor(DataType.Exercise);
        for (int i = 0; i < exercise.size(); i++) {
            time.add(new Recorder.Item((exercise.keyAt(i) - dayStart) / 1800, exercise.valueAt(i)));
        }
        SparseIntArray active = day.getArrayFor(DataType.Active);
        for (int i = 0; i < active.size(); i++) {
            // the rule of SportStatistic's Active total: 250 steps make an hour active
            if (active.valueAt(i) >= 250) {
                count.add((active.keyAt(i) - dayStart) / 3600);
            }
        }
    }

    /** The week at index of getWeekRanges, a day an item (Monday = 0) up to today. */
    public void loadWeekData(List<Recorder.Item> steps, List<Recorder.Item> time,
                             List<Recorder.Item> count, int index) {
        List<TimeRange> weeks = getWeekRanges();
        if (index < 0 || index >= weeks.size()) {
            return;
        }
        loadDays(weeks.get(index).start, 7, steps, time, count);
    }

    /** The month at index of getMonthTimes, a day an item (the 1st = 0) up to today. */
    public void loadMonthData(List<Recorder.Item> steps, List<Recorder.Item> time,
                              List<Recorder.Item> count, int index) {
        List<Long> months = getMonthTimes();
        if (index < 0 || index >= months.size()) {
            return;
        }
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(months.get(index));
        loadDays(months.get(index), month.getActualMaximum(Calendar.DAY_OF_MONTH), steps, time, count);
    }

    private void loadDays(long start, int dayCount, List<Recorder.Item> steps, List<Recorder.Item> time,
                          List<Recorder.Item> count) {
        SparseArray<SportStatistic> all = stats();
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        for (int i = 0; i < dayCount && day.getTimeInMillis() <= now; i++) {
            SportStatistic stat = all.get((int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis()));
            int exerciseSeconds = stat == null ? 0 : stat.getTotal(DataType.Exercise);
            steps.add(new Recorder.Item(i, stat == null ? 0 : stat.getTotal(DataType.Step)));
            time.add(new Recorder.Item(i, TimeConverter.secondsToCeilMinutes(exerciseSeconds)));
            count.add(new Recorder.Item(i, stat == null ? 0 : stat.getTotal(DataType.Active)));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private SparseArray<SportStatistic> stats() {
        SparseArray<SportStatistic> current = stats;
        if (current == null) {
            synchronized (calculator) {
                calculator.refresh();
                current = calculator.getStats().clone();
            }
            stats = current;
        }
        return current;
    }

    /** The distance (m) and calories of the day starting at dayStartMs; zeros without a reading. */
    DaySummary getSummary(long dayStartMs) {
        SportStatistic day = stats().get((int) TimeUnit.MILLISECONDS.toSeconds(dayStartMs));
        DaySummary summary = new DaySummary();
        if (day != null) {
            summary.distance = day.getTotal(DataType.Distance);
            summary.calories = day.getTotal(DataType.Calorie);
        }
        return summary;
    }

    /** The start of the oldest day with stored health data, or null when there is none. */
    Calendar oldestDay() {
        SparseArray<SportStatistic> all = stats();
        if (all.size() == 0) {
            return null;
        }
        return CalendarUtils.getStartOfDay(TimeUnit.SECONDS.toMillis(all.keyAt(0)));
    }

    private static Calendar weekStart(Calendar day) {
        Calendar start = (Calendar) day.clone();
        int fromMonday = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        start.add(Calendar.DAY_OF_MONTH, -fromMonday);
        return start;
    }

    /** Recomputes the statistics on the worker after a write to the store. */
    private void reload() {
        notifyLoading(true);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (calculator) {
                    calculator.refresh();
                    stats = calculator.getStats().clone();
                }
                notifyLoading(false);
            }
        });
    }

    private void notifyLoading(final boolean loading) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (OnLoadingListener listener : listeners) {
                    listener.onLoadingChanged(loading);
                }
            }
        });
    }
}
