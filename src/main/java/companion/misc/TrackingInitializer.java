package companion.misc;

import android.content.Context;

import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.music.ui.MusicScanActivity;
import com.torsazo.companion.music.ui.SelectionActivity;
import com.torsazo.health.companion.HealthActivity;
import com.torsazo.health.companion.HealthCenterActivity;
import com.torsazo.health.companion.HealthMonthSportActivity;
import com.torsazo.health.companion.HealthSportDetailsActivity;
import com.torsazo.health.companion.HealthSportSharesActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs at application start, after the trackers got their Analytics.
 */
public class TrackingInitializer {

    public static void init() {
        // The screens whose page trackers report under a page name.
        Map<Class<?>, String> pages = new HashMap<>();
        pages.put(HealthCenterActivity.class, "health_center");
        pages.put(HealthActivity.class, "health_detail");
        pages.put(HealthSportDetailsActivity.class, "fitness_detail");
        pages.put(HealthMonthSportActivity.class, "fitness_history");
        pages.put(HealthSportSharesActivity.class, "fitness_share");
        pages.put(MusicCenterActivity.class, "music_center");
        pages.put(MusicScanActivity.class, "music_scan");
        pages.put(SelectionActivity.class, "music_selection");
        PageNames.register(pages);

        Context context = AppContext.getContext();
        PushTracker.getInstance().init(context);
        CloudSyncTracker.getInstance().init(context);
    }
}
