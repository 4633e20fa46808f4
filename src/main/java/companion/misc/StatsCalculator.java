/*
 * Rebuilds per-day SportStatistic objects from a SportDataSource and publishes them as one map
 * keyed by day start in epoch seconds. refresh queries sections and then summaries from sinceTime
 * up to now, and routes each one to its day through getDay. It then computes each day's totals and
 * swaps the new map in under lock. getStats hands back whichever map was published last.
 */
package companion.misc;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * The calculator to calculate sport data, which accesses sports records and
 * returns {@link SportStatistic} by day.
 */
public class StatsCalculator {
    /**
     * Lower bound in epoch seconds for both queries and for isValid; at 0, every record up to now
     * is included.
     */
    private int sinceTime = 0;
    @NonNull
    private final SportDataSource dataSource;
    /**
     * Only refresh replaces this map, and it swaps in a whole new one instead of changing it in
     * place, so readers see either the old map or the new one.
     */
    private SparseArray<SportStatistic> stats;
    private final Object lock = new Object();
    private int startHour;
    /**
     * Until setHourRange is called, every hour of the day can count as active.
     */
    private int endHour = 23;

    public StatsCalculator(@NonNull SportDataSource dataSource) {
        stats = new SparseArray<>();
        this.dataSource = dataSource;
    }

    /**
     * Takes effect on the next refresh, since getDay copies the range into each day.
     */
    public void setHourRange(int startHour, int endHour) {
        this.startHour = startHour;
        this.endHour = endHour;
    }

    /**
     * Get all sport statics by day.
     *
     * @return sport statics
     */
    @NonNull
    public SparseArray<SportStatistic> getStats() {
        synchronized (lock) {
            return stats;
        }
    }

    public void refresh() {
        // elapsedRealtime measures the duration regardless of wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();
        final SparseArray<SportStatistic> stats = new SparseArray<>();
        final long now = System.currentTimeMillis();
        final int nowSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(now);
        final Collection<HealthSection> sections = dataSource.querySportItems(sinceTime, nowSeconds);
        for (HealthSection section : sections) {
            if (!isValid(section.time)) {
                continue;
            }
            getDay(stats, section.time).addSportItem(section);
        }
        Collection<HealthSummary> summaries = dataSource.queryDetailItems(sinceTime, nowSeconds);
        for (HealthSummary summary : summaries) {
            if (!isValid(summary.time)) {
                continue;
            }
            getDay(stats, summary.time).addDetailItem(summary);
        }

        // compute total value for each day
        final int size = stats.size();
        // Runs only after all sections and summaries are added, since computeTotals sums what is
        // stored at that point.
        for (int i = 0; i < size; i++) {
            stats.valueAt(i).computeTotals();
        }

        // replace the current stats
        synchronized (lock) {
            this.stats = stats;
        }
        final long endTime = SystemClock.elapsedRealtime();
        // Logs the duration in seconds; for example, 1500 ms is logged as 1.5 s.
        Logger3.i("health.DataSource", "refresh finished, took %.1f s", (endTime - startTime) / 1.e3f);
    }

    private boolean isValid(int time) {
        return sinceTime <= time;
    }

    @NonNull
    private SportStatistic getDay(SparseArray<SportStatistic> stats, int time) {
        // Records that share a day start land in the same SportStatistic, which is created on
        // first use.
        final int todaySeconds = CalendarUtils.getStartOfDaySeconds(time);
        SportStatistic sportStatistic = stats.get(todaySeconds);
        if (sportStatistic == null) {
            sportStatistic = new SportStatistic(todaySeconds);
            stats.put(todaySeconds, sportStatistic);
        }
        // Applied again on every call, so the current hour range also reaches days created earlier
        // in this refresh.
        sportStatistic.setHourRange(startHour, endHour);
        return sportStatistic;
    }
}
