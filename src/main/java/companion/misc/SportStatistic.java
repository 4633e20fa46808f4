/*
 * Gathers one day's step, exercise and hourly active data from sections and summaries whose times
 * fall inside that day, then sums them into per-type totals. StatsCalculator sets the hour range,
 * feeds every section through addSportItem and every summary through addDetailItem, and calls
 * computeTotals last. Until that call, getTotal returns 0 for step, exercise and active. Steps and
 * exercise are kept per half-hour slot and active values per hour, all keyed by epoch seconds.
 */
package companion.misc;

import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.torsazo.health.core.data.pojo.DataType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sport statics for one day, all value are arranged by time, which can be accessed from
 * {@link #getArrayFor(DataType)} and {@link #getTotal(DataType)}
 */
public class SportStatistic {
    private final int startTime;
    /**
     * Keyed by half-hour slot start in epoch seconds; a slot keeps the largest value seen, not a
     * sum.
     */
    private final SparseIntArray stepsByTime;
    private final SparseIntArray exerciseByTime;
    /**
     * Keyed by hour start; each value is the step sum of that hour's two slots as of the latest
     * update.
     */
    private final SparseIntArray activeByTime;
    private final Map<DataType, Integer> totals;
    /**
     * Both are 0 until setHourRange is called; StatsCalculator sets them on each getDay call.
     */
    private int startHour;
    private int endHour;

    private int lastTime;

    /**
     * Covers one calendar day, [startTime, start of the next day), in epoch seconds.
     */
    public SportStatistic(int startTime) {
        stepsByTime = new SparseIntArray();
        exerciseByTime = new SparseIntArray();
        activeByTime = new SparseIntArray();
        totals = new HashMap<>(DataType.values().length);
        this.startTime = startTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setHourRange(int startHour, int endHour) {
        this.startHour = startHour;
        this.endHour = endHour;
    }

    @NonNull
    public SparseIntArray getArrayFor(@NonNull DataType dataType) {
        switch (dataType) {
            case Step:
                return stepsByTime;
            case Exercise:
                return exerciseByTime;
            case Active:
                return activeByTime;
            case Calorie:
            case Distance:
            default:
                // Calorie and distance have no time series, so a fresh one-entry array at key 0
                // carries the day total.
                SparseIntArray sparseIntArray = new SparseIntArray(1);
                sparseIntArray.append(0, getTotal(dataType));
                return sparseIntArray;
        }
    }

    public int getTotal(@NonNull DataType dataType) {
        // A type that was never stored reads as 0, for example before computeTotals or on a day
        // without a summary.
        return totals.containsKey(dataType) ? totals.get(dataType) : 0;
    }

    /**
     * The day total, as {@link #getTotal(DataType)}.
     */
    public int getValue(@NonNull DataType dataType) {
        return getTotal(dataType);
    }

    void addSportItem(HealthSection section) {
        if (!isInRange(section.time)) {
            // not in range, ignore
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(section.time));
        // time30 is the slot start after rounding; zeroing the minutes then gives time60, the hour
        // start, in the default time zone.
        cal = CalendarUtils.roundCalendarToHalfHour(cal);
        int time30 = (int) TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
        cal.set(Calendar.MINUTE, 0);
        int time60 = (int) TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (section.steps > 0) {
            // SparseIntArray.get returns 0 for an absent key and append replaces an existing key,
            // so a repeated slot keeps the larger count: 40 then 25 leaves 40.
            int newSteps = Math.max(section.steps, stepsByTime.get(time30));
            stepsByTime.append(time30, newSteps);
            // steps in every hour
            if (startHour <= hour && hour <= endHour) {
                // For time30 10:30 with 120 steps and 10:00 holding 200, the 10:00 active value
                // becomes 320; for the :00 slot itself, time30 equals time60 and only newSteps is
                // stored.
                final int stepSum = time30 > time60
                        ? newSteps + stepsByTime.get(time60)
                        : newSteps;
                activeByTime.append(time60, stepSum);
            }
        }
        if (section.exercise > 0) {
            int newExercise = Math.max(section.exercise, exerciseByTime.get(time30));
            exerciseByTime.append(time30, newExercise);
        }
    }

    void computeTotals() {
        int totalSteps = 0;
        int totalExercise = 0;
        int totalActive = 0;
        final int stepSize = stepsByTime.size();
        for (int i = 0; i < stepSize; i++) {
            totalSteps += stepsByTime.valueAt(i);
        }
        final int exerciseSize = exerciseByTime.size();
        for (int i = 0; i < exerciseSize; i++) {
            totalExercise += exerciseByTime.valueAt(i);
        }

        final int activeSize = activeByTime.size();
        for (int i = 0; i < activeSize; i++) {
            final int sum = activeByTime.valueAt(i);
            // An hour counts as active at 250 steps or more, so hourly sums of 300, 120 and 250
            // give 2.
            if (sum >= 250) {
                totalActive++;
            }
        }
        totals.put(DataType.Step, totalSteps);
        totals.put(DataType.Exercise, totalExercise);
        totals.put(DataType.Active, totalActive);
    }

    void addDetailItem(@NonNull HealthSummary summary) {
        if (!isInRange(summary.time)) {
            // not in range, ignore
            return;
        }
        // Each in-range summary overwrites the previous one, so the last one in input order sets
        // the day's calorie and distance; the cast truncates calorie, so 12.9 becomes 12.
        totals.put(DataType.Calorie, (int) summary.calorie);
        totals.put(DataType.Distance, summary.distance);
        lastTime = summary.time;
    }

    private boolean isInRange(long time) {
        // The end is one calendar day later in the default time zone, so a day with a daylight
        // saving shift spans 23 or 25 hours.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(TimeUnit.SECONDS.toMillis(startTime));
        end.add(Calendar.DAY_OF_MONTH, 1);
        return startTime <= time && time < TimeUnit.MILLISECONDS.toSeconds(end.getTimeInMillis());
    }
}
