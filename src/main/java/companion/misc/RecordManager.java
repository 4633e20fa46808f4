package companion.misc;

import android.content.Context;

import com.torsazo.health.companion.provider.Recorder;

import java.util.List;

/**
 * The health center's view of the day data: days counted back from today (0 = today), over the
 * one day-data implementation, HealthRecordManager.
 */
public class RecordManager {
    private static RecordManager instance;

    private final Context context;

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordManager(context.getApplicationContext());
        }
        return instance;
    }

    private RecordManager(Context context) {
        this.context = context;
    }

    /** The center's days, oldest first, the last one today. */
    public List<Long> getDayList() {
        return SyncManager.getInstance(context).getTimestamps();
    }

    /** The day dayOffset days before today: steps and exercise seconds per half hour, active hours. */
    public void loadDay(List<Recorder.Item> steps, List<Recorder.Item> exercise, List<Integer> activeHours,
                        int dayOffset) {
        HealthRecordManager.getInstance(context).loadDay(dayStart(dayOffset), steps, exercise, activeHours);
    }

    /** Distance (m) and calories of the day dayOffset days before today. */
    public DaySummary getSummary(int dayOffset) {
        return HealthRecordManager.getInstance(context).getSummary(dayStart(dayOffset));
    }

    private static long dayStart(int dayOffset) {
        java.util.Calendar day = CalendarUtils.getStartOfDay(System.currentTimeMillis());
        day.add(java.util.Calendar.DAY_OF_MONTH, -dayOffset);
        return day.getTimeInMillis();
    }
}
