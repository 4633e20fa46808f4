package companion.misc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The days of the health center, and whether the full pull from the watch runs: DataSyncService
 * reports its start and end, and the listeners hear them on the main thread.
 */
public class SyncManager {
    private static SyncManager instance;

    private final Context context;
    private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

    public interface SyncListener {
        void setLoadingVisible(boolean visible);
    }

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context.getApplicationContext());
        }
        return instance;
    }

    private SyncManager(Context context) {
        this.context = context;
    }

    /**
     * Day starts in ms from the oldest day with stored health data to today, oldest first; today
     * alone when nothing is stored.
     */
    public List<Long> getTimestamps() {
        Calendar today = CalendarUtils.getStartOfDay(System.currentTimeMillis());
        Calendar day = HealthRecordManager.getInstance(context).oldestDay();
        if (day == null || day.after(today)) {
            day = (Calendar) today.clone();
        }
        List<Long> days = new ArrayList<>();
        for (; !day.after(today); day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add(day.getTimeInMillis());
        }
        return days;
    }

    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /** The full pull from the watch started (true) or ended (false). */
    public void onFullPull(final boolean running) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (SyncListener listener : listeners) {
                    listener.setLoadingVisible(running);
                }
            }
        });
    }
}
