/*
 * Keeps a SparseArray of sport statistics current and publishes it on the main thread.
 * Recomputation is triggered by the data provider's time-change observable and by system clock,
 * time-zone and locale broadcasts; the constructor wires both and computes once immediately.
 * stopObserving undoes both registrations.
 */
package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.util.SparseArray;

public abstract class TimeAwareStatsSource {
    protected final Context context;
    protected final SportDataSource dataProvider;
    protected final StatsCalculator statsCalculator;
    /**
     * Only written from the main thread, via the runnable posted in refreshStats.
     */
    private DataObservable<SparseArray<SportStatistic>> statsLiveData = new MutableDataObservable<>();
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStats();
        }
    };

    private DataSubscription timeSubscription;

    protected TimeAwareStatsSource() {
        context = AppVersionInfo.getContext();
        dataProvider = SportDataSourceProvider.get();
        statsCalculator = new StatsCalculator(dataProvider);
        DataChangeListener timeListener = new DataChangeListener() {
            @Override
            public void update(DataObservable data, Object o) {
                onTimeChanged(data, (Long) o);
            }

            public void onTimeChanged(DataObservable<Long> data, Long time) {
                refreshStats();
            }
        };
        timeSubscription = Bind.subscribe(dataProvider.observeTimeChanges(), timeListener);
        // Recompute when the clock, the time zone or the locale changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(timeChangeReceiver, filter);

        refreshStats();
    }

    /**
     * Stops the recomputation: no more ticks of the data provider and no more time broadcasts.
     */
    protected void stopObserving() {
        // Call at most once: unregisterReceiver throws IllegalArgumentException for a receiver
        // that is no longer registered.
        timeSubscription.unsubscribe();
        context.unregisterReceiver(timeChangeReceiver);
    }

    public DataObservable<SparseArray<SportStatistic>> getStatsLiveData() {
        return statsLiveData;
    }

    /**
     * Overrides must call super, or the statistics are never recomputed or published.
     */
    @CallSuper
    public void refreshStats() {
        statsCalculator.refresh();
        // The calculation runs on the calling thread; cloning gives observers a snapshot the next
        // refresh cannot change.
        final SparseArray<SportStatistic> stats = statsCalculator.getStats().clone();
        // Posting keeps setValue on the main thread, so a broadcast or subscription firing
        // elsewhere still delivers there.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                statsLiveData.setValue(stats);
            }
        });
    }
}
