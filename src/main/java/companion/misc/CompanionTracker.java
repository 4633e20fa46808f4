/*
 * Keeps one tracking builder factory and one page tracker per analytics module, with modules found
 * by reflection over the String constants of LogConstants.Module. It is a process-wide singleton:
 * init must run exactly once at startup, and getInstance throws until then. The two track methods
 * pass straight to OldTracker, which must also be initialized.
 */
package companion.misc;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.torsazo.log.Analytics;
import com.torsazo.log.CommonTrack;
import com.torsazo.log.page.PageTracker;
import com.torsazo.wear.analytics.LogConstants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CompanionTracker {

    /**
     * Keyed by module name; filled only in the constructor and only read afterwards.
     */
    private final Map<String, TrackerHolder> trackers = new HashMap<>();
    @SuppressLint("StaticFieldLeak")
    private static CompanionTracker instance;

    public static CompanionTracker init(@NonNull Analytics analytics) {
        if (instance != null) {
            throw new IllegalStateException("CompanionTracker is already initialized.");
        }
        instance = new CompanionTracker(analytics);
        return instance;
    }

    public static CompanionTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CompanionTracker is not initialized, " +
                    "call init when application start.");
        }
        return instance;
    }

    private CompanionTracker(@NonNull Analytics analytics) {

        // getFields returns public fields only, inherited ones included; reading with a null
        // target gives each static value, and a field that is not a String or cannot be read is
        // skipped.
        final Field[] fieldList = LogConstants.Module.class.getFields();
        for (Field field : fieldList) {
            String module;
            try {
                // Use null for get constant value.
                Object obj = field.get(null);
                if (obj instanceof String) {
                    module = (String) obj;
                } else {
                    continue;
                }
            } catch (IllegalAccessException e) {
                continue;
            }
            TrackerHolder holder = new TrackerHolder();
            // Every module's events are built with the platform tag phone.
            holder.builder = CommonTrack.BuilderFactory.with(analytics, module,
                    "phone");
            holder.pageTracker = new PageTracker(holder.builder);
            trackers.put(module, holder);
        }
    }

    public CommonTrack.BuilderFactory getBuilderFactory(String module) {
        return getTrackerHolder(module).builder;
    }

    public PageTracker getPageTracker(String module) {
        return getTrackerHolder(module).pageTracker;
    }

    /** Same as OldTracker.trackClick. */
    public void trackEvent(String action) {
        OldTracker.getInstance().trackClick(action);
    }

    /** Same as OldTracker.trackPageEvent. */
    public void trackPage(String pageName, String event) {
        OldTracker.getInstance().trackPageEvent(pageName, event);
    }

    /**
     * Returns null for a name that is not a module constant, so getBuilderFactory and
     * getPageTracker then throw NullPointerException; pass only names from LogConstants.Module.
     */
    @NonNull
    private TrackerHolder getTrackerHolder(String module) {
        return trackers.get(module);
    }

    static class TrackerHolder {
        private CommonTrack.BuilderFactory builder;
        private PageTracker pageTracker;

        private TrackerHolder() {}
    }
}
