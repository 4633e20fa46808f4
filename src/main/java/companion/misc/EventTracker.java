package companion.misc;

import com.torsazo.log.CommonTrack;

/**
 * Reaches CompanionTracker's builders by module.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    private EventTracker() {
    }

    public CommonTrack.BuilderFactory category(String module) {
        return CompanionTracker.getInstance().getBuilderFactory(module);
    }
}
