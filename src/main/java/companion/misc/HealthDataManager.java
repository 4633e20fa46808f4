package companion.misc;

import android.content.Context;
import android.util.SparseArray;

/**
 * Keeps one SportStatistic per day of the health store, kept current after every write and on
 * clock, time-zone and locale changes.
 */
public class HealthDataManager extends TimeAwareStatsSource {
    private static HealthDataManager instance;

    private HealthDataManager() {
        super();
    }

    /**
     * Starts the statistics; the context is the one AppContext.init stored first.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new HealthDataManager();
        }
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.stopObserving();
            instance = null;
        }
    }

    public static synchronized HealthDataManager getInstance() {
        return instance;
    }

    public DataObservable<SparseArray<SportStatistic>> getDataObservable() {
        return getStatsLiveData();
    }
}
