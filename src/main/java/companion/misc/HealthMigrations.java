/*
 * Schema upgrades for the health database. The ColumnMigration subclasses each add columns to one
 * table with ALTER TABLE, taking the column names from the table adapters. Version5Migration
 * rebuilds data instead. It folds the step rows into one summary row per day in health_recorder,
 * empties the step, heart rate, calorie and activity tables, and then removes extra summary rows
 * that share a day. Its steps must run in that order: the step rows have to be read before their
 * table is emptied, and the pruning has to see every summary just inserted.
 */
package companion.misc;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HealthMigrations {
    /**
     * Base for migrations that only add columns. The table name is fixed at construction and
     * joined once into a reusable "ALTER TABLE <table> ADD COLUMN " prefix.
     */
    static abstract class ColumnMigration extends SchemaMigration {
        private final String alterPrefix;
        ColumnMigration(String tableName) {
            alterPrefix = "ALTER TABLE " + tableName + " ADD COLUMN ";
        }
        /**
         * Integer columns are added as NOT NULL with DEFAULT 0. SQLite refuses to add a NOT NULL
         * column without a non-null default, and the default also gives every existing row the
         * value 0.
         */
        void addIntegerColumn(@NonNull SqlDatabase databaseWrapper, String column) {
            databaseWrapper.executeSql(alterPrefix + column + " INTEGER NOT NULL DEFAULT 0");
        }
        /**
         * Text columns get no constraint, so existing rows hold NULL in the new column.
         */
        void addTextColumn(@NonNull SqlDatabase databaseWrapper, String column) {
            databaseWrapper.executeSql(alterPrefix + column + " TEXT");
        }
    }
    /**
     * Adds the duration column, as a NOT NULL integer, to the steps table.
     */
    public static class StepsMigration extends ColumnMigration {
        public StepsMigration() {
            super("steps");
        }

        @Override
        public void migrate(@NonNull SqlDatabase databaseWrapper) {
            addIntegerColumn(databaseWrapper, StepTable.durationColumn.nameAlias().name());
        }
    }
    /**
     * Adds an integer flag column defaulting to 0 and a nullable text account column to the
     * calorie table.
     */
    public static class CalorieMigration extends ColumnMigration {
        public CalorieMigration() {
            super("calorie");
        }

        @Override
        public void migrate(@NonNull SqlDatabase databaseWrapper) {
            addIntegerColumn(databaseWrapper, CalorieRecordMapper.flagColumn.nameAlias().name());
            addTextColumn(databaseWrapper, CalorieRecordMapper.accountColumn.nameAlias().name());
        }
    }
    /**
     * Same pair of columns as CalorieMigration, added to the heart_rate table.
     */
    public static class HeartRateMigration extends ColumnMigration {
        public HeartRateMigration() {
            super("heart_rate");
        }

        @Override
        public void migrate(@NonNull SqlDatabase databaseWrapper) {
            addIntegerColumn(databaseWrapper, HeartRateRecordTable.flagColumn.nameAlias().name());
            addTextColumn(databaseWrapper, HeartRateRecordTable.accountColumn.nameAlias().name());
        }
    }

    /**
     * Targets the same steps table as StepsMigration but adds the flag and account columns. SQLite
     * rejects ADD COLUMN for a column that already exists, so each migration can run only once per
     * database.
     */
    public static class StepDistanceMigration extends ColumnMigration {
        public StepDistanceMigration() {
            super("steps");
        }

        @Override
        public void migrate(@NonNull SqlDatabase databaseWrapper) {
            addIntegerColumn(databaseWrapper, StepTable.flagColumn.nameAlias().name());
            addTextColumn(databaseWrapper, StepTable.accountColumn.nameAlias().name());
        }
    }

    public static class Version5Migration extends SchemaMigration {

        @Override
        public void migrate(@NonNull SqlDatabase databaseWrapper) {
            Logger3.log("health.db", "Migrate from version 5");
            // The step rows are turned into summaries first, because the deleteFrom calls that
            // follow empty the steps table; swapping the order would leave nothing to migrate.
            migrateSteps(databaseWrapper);
            SqlBuilder.deleteFrom(StepRecord2.class).execute(databaseWrapper);
            SqlBuilder.deleteFrom(HeartRateRecord2.class).execute(databaseWrapper);
            SqlBuilder.deleteFrom(CalorieRecord.class).execute(databaseWrapper);
            SqlBuilder.deleteFrom(ActivityRecord.class).execute(databaseWrapper);
            // Pruning runs last so that it also covers the summaries migrateSteps has just
            // inserted.
            removeRedundantRows(databaseWrapper);
        }

        private void migrateSteps(SqlDatabase databaseWrapper) {
            // Rows are read oldest first, which the day-boundary check in the loop relies on.
            List<StepRecord2> stepRecords = SqlBuilder
                    .select(new ColumnProperty[0])
                    .from(StepRecord2.class)
                    .orderBy(StepTable.timeColumn, true)
                    .queryListOn(databaseWrapper);
            Logger3.logFormat("health.db", "Has %d rows in step table to be migrate.", stepRecords.size());
            // With no step rows nothing is inserted, not even the zero-step row for today.
            if (stepRecords.isEmpty()) {
                return;
            }
            // The base is added to every row's value, and for the final day it is swapped for
            // estimateCalories.
            int calories = baseCalories();
            int lastCalories = 0;
            int lastDistance = 0;
            int lastSteps = 0;
            int lastTime = 0;
            // Each finished day is written once the next row falls on another day.
            for (StepRecord2 row : stepRecords) {
                int time = row.time;
                int steps = row.steps;
                int distance = row.distance;
                if (distance == 0) {
                    // A missing distance is estimated at 0.7 per step and truncated: 1000 steps
                    // give 700.
                    distance = (int) (steps * 0.7F);
                }
                // Example: distance 1000 with a stored duration of 0 resolves to 800, and
                // calculateCalories(1000, 800) gives 43; the base is then added to that.
                int rowCalories = calculateCalories(distance, resolveDuration(distance, row.duration)) + calories;
                // lastTime is 0 only before the first row, so the first row never triggers a
                // write. Each write stores the last row seen for the day just finished.
                if (lastTime > 0 && !CalendarUtils.isSameDay(lastTime, time)) {
                    insertSummary(databaseWrapper, lastTime, lastSteps, lastDistance, lastCalories);
                }
                lastCalories = rowCalories;
                lastDistance = distance;
                lastSteps = steps;
                lastTime = time;
            }
            // For the last day, the base added in the loop is removed and
            // estimateCalories(lastTime) is added in its place.
            int finalCalories = estimateCalories(lastTime) + lastCalories - calories;
            if (lastTime > 0) {
                insertSummary(databaseWrapper, lastTime, lastSteps, lastDistance, finalCalories);
            }
            long millis = Calendar.getInstance().getTimeInMillis();
            int now = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
            // If the newest step row is from an earlier local day, a zero-step, zero-distance row
            // is written for the current moment so that today also has a summary.
            if (now > lastTime && !CalendarUtils.isSameDay(now, lastTime)) {
                insertSummary(databaseWrapper, now, 0, 0, estimateCalories(now));
            }
        }

        /**
         * The values must follow the columns order (time, steps, calorie, distance, flag), which
         * differs from this method's parameter order. Every migrated row gets flag 2.
         */
        private static void insertSummary(SqlDatabase databaseWrapper, int time, int steps, int distance, int calories) {
            SqlBuilder.insertInto(SummaryRecord.class)
                    .columns(new ColumnProperty[]{SummaryRecordTable.timeColumn, SummaryRecordTable.stepsColumn,
                            SummaryRecordTable.calorieColumn, SummaryRecordTable.distanceColumn,
                            SummaryRecordTable.flagColumn})
                    .values(time, steps, calories, distance, 2)
                    .execute(databaseWrapper);
        }

        private static int baseCalories() {
            return 0;
        }

        /**
         * Scales the base by the share of today already passed when time lies after today's
         * midnight. Six hours in gives 21600 / 86400, a quarter of the base. A time at or before
         * today's midnight gets the full base.
         */
        private static int estimateCalories(int time) {
            int calories = baseCalories();
            long millis = Calendar.getInstance().getTimeInMillis();
            int totalSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
            int startOfDay = CalendarUtils.getStartOfDaySeconds(totalSeconds);
            return time > startOfDay
                    ? (int) ((float) calories * (time - startOfDay) / TimeUnit.DAYS.toSeconds(1))
                    : calories;
        }

        // Falls back to distance / 1.25 when unset, otherwise keeps the value between distance / 5.55 and distance / 0.66.
        private static int resolveDuration(int distance, int duration) {
            int estimate = (int) (distance / 1.25);
            if (duration == 0) {
                duration = estimate;
            } else {
                // Example for distance 1000: the bounds are 180 and 1515, so a stored duration of
                // 100 becomes 180, 2000 becomes 1515, and 0 becomes 800.
                int lowerBound = (int) (distance / 5.55F);
                if (duration < lowerBound) {
                    duration = lowerBound;
                } else {
                    int upperBound = (int) (distance / 0.66F);
                    if (duration > upperBound) {
                        duration = upperBound;
                    }
                }
            }
            return duration;
        }

        private static int calculateCalories(int distance, int duration) {
            // The int cast is applied before the division, so the division by 1000 is an integer
            // one and truncates. Distance 1000 and duration 800 give 63840 - 20656.8 = 43183.2,
            // cast to 43183, then 43.
            return (int) (1.12F * distance * 57 - 57 * 0.453F * duration) / 1000;
        }

        private void removeRedundantRows(SqlDatabase databaseWrapper) {
            // Rows are read newest first, so the first row met for each day is its latest one and
            // is kept; later rows for the same day are collected.
            List<SummaryRecord> summaryRecords = SqlBuilder
                    .select(new ColumnProperty[0])
                    .from(SummaryRecord.class)
                    .orderBy(SummaryRecordTable.timeColumn, false)
                    .queryListOn(databaseWrapper);
            List<Integer> deletingIds = new ArrayList<>(summaryRecords.size() / 2);
            int lastTime = 0;
            for (SummaryRecord row : summaryRecords) {
                int time = row.time;
                // lastTime starts at 0 and changes only when a row starts a new day, so each later
                // row is compared with the kept row of its day.
                if (CalendarUtils.isSameDay(lastTime, time)) {
                    // The time value is collected rather than the row id, and the delete below
                    // matches rows on time.
                    deletingIds.add(row.time);
                } else {
                    lastTime = time;
                }
            }
            Logger3.logFormat("health.db", "Clear %d redundant rows health recorder.", deletingIds.size());
            SqlBuilder.deleteFrom(SummaryRecord.class)
                    .where(new SqlCondition[]{SummaryRecordTable.timeColumn.in(deletingIds)})
                    .execute(databaseWrapper);
        }
    }
}
