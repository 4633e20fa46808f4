/*
 * Turns step rows read from the health provider into StepRecord lists: one per day, one per hour
 * of today, and weekly or monthly groups of a daily list. getDayRecords walks rows in ascending
 * time. It keeps each day's last row with derived steps, distance and calories, and fills days
 * without rows through addDailyGaps. getHourlyRecords treats today's values as running totals and
 * turns them into per-hour increments. groupByWeek and groupByMonth slice by index, so they expect
 * one entry per consecutive day, which is the shape getDayRecords builds.
 */
package com.torsazo.companion.health.provider;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mms.AccountManager;
import mms.BaseHealthProvider;
import mms.HealthContract;
import mms.StepRecord;
import mms.TimeUtils;

public class PhoneHealthProvider extends BaseHealthProvider {

    /**
     * A non-empty, all-digit string is parsed and anything else gives 100; a digit string beyond
     * the int range still makes parseInt throw NumberFormatException.
     */
    private static int parseDigitsOrDefault(String number) {
        if (!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)) {
            return Integer.parseInt(number);
        } else {
            return 100;
        }
    }

    private static int getBaseValue(Context context) {
        return 0;
    }

    /**
     * Scales the base value by the part of today that has passed at beforeNow, counted from the
     * start of the current day. Base 2400 at 6 hours into today gives 2400 × 21600 / 86400 = 600;
     * a time at or before today's start returns the full base.
     */
    private static int getValueAfterNow(Context context, int beforeNow) {
        final int baseValue = getBaseValue(context);
        int todayNow = TimeUtils.getStartOfDay((int) TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis()));
        return (beforeNow > todayNow) ?
                (int) ((float) baseValue * (beforeNow - todayNow) / TimeUnit.DAYS.toSeconds(1L)) :
                baseValue;
    }

    /**
     * A zero distance becomes steps/1.25, so 1000 steps give 800. Any other distance is clamped to
     * [steps/5.55, steps/0.66], which for 1000 steps is [180, 1515].
     */
    private static int clampValue(int steps, int distance) {
        int minimal = (int) (steps / 1.25);
        if (distance == 0) {
            distance = minimal;
        } else {
            int minDistance = (int) (steps / 5.55f);
            if (distance < minDistance) {
                distance = minDistance;
            } else {
                int maxDistance = (int) (steps / 0.66f);
                if (distance > maxDistance) {
                    distance = maxDistance;
                }
            }
        }
        return distance;
    }

    private static int calculateCalories(Context context, int distance, int steps) {
        AccountManager accountManager = AccountManager.getInstance(context);
        int weight = parseDigitsOrDefault(accountManager.getWeight());
        // The cast covers the whole bracket before the integer division. Weight 70, distance 800
        // and steps 1000 give 62720 − 31710 = 31010, then 31.
        return (int) (1.12f * distance * weight - weight * 0.453f * steps) / 1000;
    }

    public static List<StepRecord> getDayRecords(Context context) {
        Cursor cursor = queryRecords(context, " asc");
        List<StepRecord> records = new ArrayList<>();

        int value, lastValue = 0,
                distance, lastDistance = 0,
                steps, lastSteps = 0,
                time, lastTime = 0,
                calorie, lastCalorie = 0;

        int baseValue = getBaseValue(context);
        while (cursor.moveToNext()) {
            time = cursor.getInt(4);
            value = cursor.getInt(1);
            steps = cursor.getInt(5);
            if (steps == 0) {
                steps = (int) (value * 0.7f);
            }
            distance = cursor.getInt(7);
            distance = clampValue(steps, distance);
            calorie = calculateCalories(context, distance, steps) + baseValue;

            // Rows arrive in ascending time, so a change of day means the previous row closes its
            // day; the lastTime > 0 guard skips the first row.
            if (lastTime > 0 && !TimeUtils.isSameDay(lastTime, time)) {
                records.add(new StepRecord(lastTime, lastValue, lastSteps, lastDistance, lastCalorie));
                addDailyGaps(records, baseValue, lastTime, time);
            }

            lastCalorie = calorie;
            lastDistance = distance;
            lastSteps = steps;
            lastValue = value;
            lastTime = time;
        }
        cursor.close();

        calorie = getValueAfterNow(context, lastTime) +
                calculateCalories(context, lastDistance, lastSteps);
        if (lastTime > 0) {
            records.add(new StepRecord(lastTime, lastValue, lastSteps, lastDistance, calorie));
        }

        int now = (int) TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
        // When no row falls on today, the missing days are filled and a zero record stamped now is
        // appended.
        if (now > lastTime && !TimeUtils.isSameDay(now, lastTime)) {
            addDailyGaps(records, baseValue, lastTime, now);
            calorie = getValueAfterNow(context, now);
            records.add(new StepRecord(now, 0, 0, 0, calorie));
        }

        return records;
    }

    // Adds an empty record for every whole day between the two timestamps.
    private static void addDailyGaps(List<StepRecord> records, int value, int lastTime, int time) {
        if (lastTime == 0) return;

        int startDay = TimeUtils.getStartOfDay(lastTime);
        int endDay = TimeUtils.getStartOfDay(time);
        long delta = TimeUnit.SECONDS.toDays(endDay - startDay);
        // Only days strictly between are added: Monday to Thursday gives delta 3 and records for
        // Tuesday and Wednesday, while consecutive days add none.
        for (long i = 1L; i < delta; i++) {
            time = (int) (startDay + TimeUnit.DAYS.toSeconds(i));
            records.add(new StepRecord(time, 0, 0, 0, value));
        }
    }

    public static List<StepRecord> getHourlyRecords(Context context) {
        int now = (int) TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
        int dayStart = TimeUtils.getStartOfDay(now);
        int dayEnd = TimeUtils.getEndOfDay(now);
        // The bounds are strict, so rows stamped exactly at the day's start or end are left out.
        String selection = "time>" + dayStart + " and time<" + dayEnd;
        Cursor cursor = context.getContentResolver().query(HealthContract.CONTENT_URI, null, selection, null, "time asc");
        List<StepRecord> records = new ArrayList<>();
        List<StepRecord> hourlyRecords = new ArrayList<>();
        int time, value;
        int previousValue = 0;

        while (cursor.moveToNext()) {
            time = cursor.getInt(4);
            value = cursor.getInt(1);
            records.add(new StepRecord(time, value));
        }

        value = 0;
        StepRecord lastRecord = (records.size() > 0) ? records.get(records.size() - 1) : null;
        int j = 0, size = records.size();
        long lastRecordTime;
        int lastRecordValue;
        // Each of the 24 hour boundaries gets exactly one entry: from the search below while a row
        // at or after it exists, otherwise from the check after it. An empty day therefore yields
        // 24 zeros, and j resumes the search at the last matched row.
        for (int i = 1; i <= 24; ++i) {
            time = dayStart + (int) TimeUnit.HOURS.toSeconds(i);
            for (int k = j; k < size; k++) {
                if (records.get(k).timestamp >= time) {
                    if (records.get(k).timestamp == time) {
                        value = records.get(k).steps;
                    } else {
                        // Interpolate the value at the hour boundary from the surrounding records
                        lastRecordTime = k > 0 ? records.get(k - 1).timestamp : time;
                        lastRecordValue = k > 0 ? records.get(k - 1).steps : 0;
                        // Rows at 09:30 with 300 and 10:30 with 900 give 300 + 600/3600 × 1800 =
                        // 600 at 10:00. When the first row already lies past the boundary, k is 0
                        // and the result is 0.
                        value = (int) ((records.get(k).steps - lastRecordValue)
                                / (float) (records.get(k).timestamp - lastRecordTime)
                                * (time - lastRecordTime) + lastRecordValue);
                    }
                    hourlyRecords.add(new StepRecord(time, (value - previousValue)));
                    previousValue = value;
                    j = k;
                    break;
                }
            }
            if (lastRecord == null || time > lastRecord.timestamp) {
                // A boundary less than an hour past the last row gets the remainder from the last
                // boundary value up to that row's total; later boundaries get 0.
                if (lastRecord != null && (time - lastRecord.timestamp) < TimeUnit.HOURS.toSeconds(1L)) {
                    hourlyRecords.add(new StepRecord(time, lastRecord.steps - value));
                } else {
                    hourlyRecords.add(new StepRecord(time, 0));
                }
            }
        }

        cursor.close();
        return hourlyRecords;
    }

    public static List<StepRecord> groupByWeek(List<StepRecord> daily) {
        List<StepRecord> weekly = new ArrayList<>();
        if (daily == null || daily.size() == 0) return weekly;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(daily.get(0).timestamp));
        int days;

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Counts the days to the end of the first entry's Monday-to-Sunday week. Calendar numbers
        // Sunday 1 and Monday 2, so Monday gives 7, Wednesday 5, Saturday 2 and Sunday 1.
        days = (day == Calendar.SUNDAY) ? 1 : (7 - (day - 2));

        weekly.add(new StepRecord(daily, 0, days));

        for (int i = days + 0; i < daily.size(); i += 7) {
            weekly.add(new StepRecord(daily, i, 7));
        }

        return weekly;
    }

    public static List<StepRecord> groupByMonth(List<StepRecord> daily) {
        List<StepRecord> monthly = new ArrayList<>();
        if (daily == null || daily.size() == 0) return monthly;

        Calendar calendar = Calendar.getInstance();
        long time = daily.get(0).timestamp;
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(time));
        int days = TimeUtils.getDaysInMonth(time);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Days left in the first entry's month, counting that day: the 20th of a 31-day month
        // gives 12. Each later group spans the length of the month of the entry it starts at.
        days = days - day + 1;
        monthly.add(new StepRecord(daily, 0, days));
        for (int i = days + 0; i < daily.size(); ) {
            time = daily.get(i).timestamp;
            days = TimeUtils.getDaysInMonth(time);
            monthly.add(new StepRecord(daily, i, days));
            i += days;
        }

        return monthly;
    }
}
