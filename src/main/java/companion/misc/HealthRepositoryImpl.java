/*
 * Stores daily health summaries in health_recorder and timed sections in health_result, using the
 * query builder and the model adapters, and reports changes as a timestamp. Each save method looks
 * up the matching row and creates one if none exists. It then merges the incoming item so that
 * stored counts keep the larger value, and sets flag to 2 or 0 from the enabled argument. The flag
 * queries treat rows with a flag other than 2 and a time above 0 as pending. After a clear or a
 * save, a ticker posted to the main thread pushes the current time into a shared notifier that
 * observers get from observeTimeChanges.
 */
package companion.misc;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HealthRepositoryImpl implements SportDataSource {

    /**
     * Bound to the main looper, so timeSubject is notified on the main thread whichever thread did
     * the save.
     */
    private final Handler handler;

    /**
     * Shared with every observer. Each value it sends is System.currentTimeMillis() at the moment
     * the ticker runs, not the time of the saved item.
     */
    private final ValueNotifier<Long> timeSubject = new SimpleValueNotifier<>();
    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            timeSubject.notifyValue(System.currentTimeMillis());
        }
    };

    public HealthRepositoryImpl() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void clearAll() {
        // Only the summary and section tables are passed here; observers are notified afterwards.
        TableRegistry.clearTables(SummaryRecord.class, SectionRecord.class);
        scheduleTimeUpdate();
    }

    @Override
    public HealthSummary saveDetailItem(@NonNull HealthSummary item, boolean enabled) {
        final int time = item.time;
        // Times of zero or below are rejected before any query runs.
        if (time <= 0) {
            throw new IllegalArgumentException("Summary update time " + time + " is illegal");
        }
        // The lookup window is the local day that holds time, from its start up to but not
        // including the next day's start, and the newest row in that window is taken.
        int startOfDay = CalendarUtils.getStartOfDaySeconds(time);
        int endOfDay = (int) (startOfDay + TimeUnit.DAYS.toSeconds(1));

        SummaryRecord row = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SummaryRecord.class)
                .where(new SqlCondition[]{SummaryRecordTable.timeColumn.greaterThanOrEq(startOfDay)})
                .and(SectionRecordTable.timeColumn.lessThan(endOfDay))
                .orderBy(SummaryRecordTable.timeColumn, false)
                .querySingle();
        TableAdapter observer = FlowManager.getModelAdapter(SummaryRecord.class);
        // A new row has time 0, so the check below always lets the item through in that case.
        if (row == null) {
            row = FlowManager.getInstanceAdapter(SummaryRecord.class).newInstance();
        }
        // An item older than the day's stored row is ignored, and the stored row is returned
        // unchanged. For example, a stored time of 1000 and an item time of 900 leave the database
        // as it was.
        if (time >= row.time) {
            row.mergeFrom(item);
            // 2 marks the row as enabled; the pending queries below look for any other value.
            row.flag = (enabled ? 2 : 0);
            observer.save(row);
        }
        // Observers are notified even when the item was ignored.
        scheduleTimeUpdate();
        return row.toSummary();
    }

    @Override
    public HealthSection saveSportItem(@NonNull HealthSection item, boolean enabled) {
        final int time = item.time;
        if (time <= 0) {
            throw new IllegalArgumentException("Section time " + time + " is illegal");
        }
        // Sections are matched on their exact time, whereas summaries are matched by day.
        SectionRecord row = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SectionRecord.class)
                .where(new SqlCondition[]{SectionRecordTable.timeColumn.eq(time)})
                .querySingle();
        TableAdapter observer = FlowManager.getModelAdapter(SectionRecord.class);
        if (row == null) {
            row = FlowManager.getInstanceAdapter(SectionRecord.class).newInstance();
        }
        // Unlike saveDetailItem there is no time check here; the merge keeps the larger steps and
        // exercise values.
        row.mergeFrom(item);
        row.flag = (enabled ? 2 : 0);
        observer.save(row);

        scheduleTimeUpdate();
        return row.toSection();
    }

    @NonNull
    @Override
    public Collection<HealthSection> querySportItems(int startTimeSeconds, int endTimeSeconds) {
        // BETWEEN includes both ends, so rows at exactly startTimeSeconds or endTimeSeconds are
        // returned.
        List<SectionRecord> rows = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SectionRecord.class)
                .where(new SqlCondition[]{SectionRecordTable.timeColumn.between(startTimeSeconds).and(endTimeSeconds)})
                .orderBy(SectionRecordTable.timeColumn, true)
                .queryList();
        if (rows.isEmpty()) {
            // The empty case returns the shared immutable empty list, so callers must not add to
            // the result.
            return Collections.emptyList();
        }
        List<HealthSection> sections = new ArrayList<>(rows.size());
        for (SectionRecord row : rows) {
            sections.add(row.toSection());
        }
        return sections;
    }

    @NonNull
    @Override
    public Collection<HealthSection> querySportItemsSince(long timeMillis) {
        // Only the local day that holds timeMillis is queried, from its midnight to 24 hours
        // later. Because the bounds are inclusive, a row at the closing bound is returned as well.
        Calendar calendar = CalendarUtils.getStartOfDay(timeMillis);
        int startTimeSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        calendar.add(Calendar.HOUR_OF_DAY, 24);
        int endTimeSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        return querySportItems(startTimeSeconds, endTimeSeconds);
    }

    @NonNull
    @Override
    public Collection<HealthSummary> queryDetailItems(int startTimeSeconds, int endTimeSeconds) {
        List<SummaryRecord> rows = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SummaryRecord.class)
                .where(new SqlCondition[]{SummaryRecordTable.timeColumn.between(startTimeSeconds).and(endTimeSeconds)})
                .orderBy(SummaryRecordTable.timeColumn, true)
                .queryList();
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<HealthSummary> items = new ArrayList<>(rows.size());
        for (SummaryRecord row : rows) {
            items.add(row.toSummary());
        }
        return items;
    }

    @Override
    public boolean isSyncing() {
        // Counts section rows whose flag is not 2 and whose time is positive; one such row is
        // enough to return true.
        long count = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SectionRecord.class)
                .where(new SqlCondition[]{SectionRecordTable.flagColumn.notEq(2)})
                .and(SectionRecordTable.timeColumn.greaterThan(0))
                .count();
        return count > 0;
    }

    @Override
    public boolean isEnabled() {
        // Same pending test as isSyncing, applied to the summary table.
        long count = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SummaryRecord.class)
                .where(new SqlCondition[]{SummaryRecordTable.flagColumn.notEq(2)})
                .and(SummaryRecordTable.timeColumn.greaterThan(0))
                .count();
        return count > 0;
    }

    @NonNull
    @Override
    public Collection<HealthSection> getSportItems() {
        // Returns exactly the rows that isSyncing counts, oldest first, converted to sections.
        List<SectionRecord> rows = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SectionRecord.class)
                .where(new SqlCondition[]{SectionRecordTable.flagColumn.notEq(2)})
                .and(SectionRecordTable.timeColumn.greaterThan(0))
                .orderBy(SectionRecordTable.timeColumn, true)
                .queryList();
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<HealthSection> sections = new ArrayList<>(rows.size());
        for (SectionRecord row : rows) {
            sections.add(row.toSection());
        }
        return sections;
    }

    @NonNull
    @Override
    public Collection<HealthSummary> getDetailItems() {
        // Returns exactly the rows that isEnabled counts, oldest first, converted to summaries.
        List<SummaryRecord> rows = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SummaryRecord.class)
                .where(new SqlCondition[]{SummaryRecordTable.flagColumn.notEq(2)})
                .and(SummaryRecordTable.timeColumn.greaterThan(0))
                .orderBy(SummaryRecordTable.timeColumn, true)
                .queryList();
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<HealthSummary> summaries = new ArrayList<>(rows.size());
        for (SummaryRecord row : rows) {
            summaries.add(row.toSummary());
        }
        return summaries;
    }

    @Override
    public void setSportEnabled(int time, boolean enabled) {
        // Uses the same day window and newest-row choice as saveDetailItem, but changes only the
        // flag and does not notify observers.
        int startOfDay = CalendarUtils.getStartOfDaySeconds(time);
        int endOfDay = (int) (startOfDay + TimeUnit.DAYS.toSeconds(1));

        SummaryRecord row = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SummaryRecord.class)
                .where(new SqlCondition[]{SummaryRecordTable.timeColumn.greaterThanOrEq(startOfDay)})
                .and(SectionRecordTable.timeColumn.lessThan(endOfDay))
                .orderBy(SummaryRecordTable.timeColumn, false)
                .querySingle();
        if (row != null) {
            row.flag = (enabled ? 2 : 0);
            TableAdapter observer = FlowManager.getModelAdapter(SummaryRecord.class);
            observer.save(row);
        }
    }

    @Override
    public void setDetailEnabled(int time, boolean enabled) {
        // Matches the section table on the exact time; if no row matches, nothing happens.
        SectionRecord row = SqlBuilder
                .select(new ColumnProperty[0])
                .from(SectionRecord.class)
                .where(new SqlCondition[]{SectionRecordTable.timeColumn.eq(time)})
                .querySingle();
        if (row != null) {
            row.flag = (enabled ? 2 : 0);
            TableAdapter observer = FlowManager.getModelAdapter(SectionRecord.class);
            observer.save(row);
        }
    }

    private void scheduleTimeUpdate() {
        // Removing any pending ticker first means that several saves made before the main thread
        // runs collapse into a single notification.
        handler.removeCallbacks(timeTicker);
        handler.post(timeTicker);
    }

    @Override
    public ValueNotifier<Long> observeTimeChanges() {
        // Returns the same notifier instance on every call.
        return timeSubject;
    }
}
