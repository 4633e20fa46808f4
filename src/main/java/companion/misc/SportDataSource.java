/*
 * Contract for a store of sport sections and health summaries: enable flags per type, full or
 * time-bounded queries, saves, a clear and an observable of time changes.
 */
package companion.misc;

import android.support.annotation.NonNull;

import java.util.Collection;

public interface SportDataSource {

    void setSportEnabled(int type, boolean enabled);

    @NonNull
    Collection<HealthSection> getSportItems();

    @NonNull
    Collection<HealthSection> querySportItems(int startTime, int endTime);

    @NonNull
    Collection<HealthSection> querySportItemsSince(long since);

    HealthSection saveSportItem(@NonNull HealthSection section, boolean skipUnsynced);

    HealthSummary saveDetailItem(@NonNull HealthSummary summary, boolean skipUnsynced);

    void clearAll();

    void setDetailEnabled(int type, boolean enabled);

    @NonNull
    Collection<HealthSummary> getDetailItems();

    @NonNull
    Collection<HealthSummary> queryDetailItems(int since, int end);

    boolean isEnabled();

    boolean isSyncing();

    DataObservable<Long> observeTimeChanges();
}
