/*
 * Supplies per-sport display resources: an icon, a title string, two card backgrounds and a share
 * background for each SportType. A single lazily created instance builds the type-to-style map on
 * the first getStyleMap call and returns the same map afterwards. Types not put into the map look
 * up as null.
 */
package companion.misc;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import java.util.Map;
import java.util.TreeMap;

public class SportStyles {
    private static SportStyles instance;

    private Map<SportType, Style> styleMap;

    private SportStyles() { }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SportStyles getInstance() {
        if (instance == null) {
            instance = new SportStyles();
        }
        return instance;
    }

    /**
     * The map is built on the first call and the same one is returned after that.
     */
    public Map<SportType, Style> getStyleMap(){
        if (styleMap == null) {
            styleMap = createStyleMap();
        }
        return styleMap;
    }

    private Map<SportType, Style> createStyleMap() {
        // TreeMap orders keys by SportType's natural ordering, so SportType must be Comparable.
        Map<SportType, Style> map = new TreeMap<>();

        // Unknown reuses the free-workout card and share backgrounds.
        map.put(SportType.Unknown, new Style(R.drawable.health_ic_timeline_sports,
                R.string.health_sport_type_unknown, R.drawable.health_bg_card_freetrain,
                R.drawable.health_bg_card_freetrain, R.drawable.health_bg_share_freetrain));

        map.put(SportType.IndoorRunning, new Style(R.drawable.health_ic_timeline_run_indoor,
                R.string.health_sport_type_indoor_running, R.drawable.health_bg_card_treadmill,
                R.drawable.health_bg_card_treadmill, R.drawable.health_bg_share_treadmill));

        map.put(SportType.OutdoorWalk, new Style(R.drawable.health_ic_timeline_walk,
                R.string.health_sport_type_outdoor_walk, R.drawable.health_bg_card_walking,
                R.drawable.health_bg_card_walking, R.drawable.health_bg_share_outdoor_walk));

        map.put(SportType.OutdoorRunning, new Style(R.drawable.health_ic_timeline_run_outdoor,
                R.string.health_sport_type_outdoor_running, R.drawable.health_bg_card_outdoor_run,
                R.drawable.health_bg_card_outdoor_run, R.drawable.health_bg_share_outdoor_run));

        map.put(SportType.OutdoorBike, new Style(R.drawable.health_ic_timeline_bicyle,
                R.string.health_sport_type_outdoor_bike, R.drawable.health_bg_card_cycling,
                R.drawable.health_bg_card_cycling, R.drawable.health_bg_share_bicycle));

        // Here the alternate card background slot holds the share drawable.
        map.put(SportType.FreeWorkout, new Style(R.drawable.health_ic_timeline_freetrain,
                R.string.health_sport_type_free_workout, R.drawable.health_bg_card_freetrain,
                R.drawable.health_bg_share_freetrain, R.drawable.health_bg_share_freetrain));

        return map;
    }

    /**
     * Resource ids for one sport type; the constructor's resNormal, resAlt and shareRes fill
     * cardBgRes, cardBgAltRes and shareBgRes.
     */
    public static class Style {
        @DrawableRes
        public final int iconRes;
        @StringRes
        public final int titleRes;
        @DrawableRes
        public final int cardBgRes;
        @DrawableRes
        public final int cardBgAltRes;
        @DrawableRes
        public final int shareBgRes;

        public Style(int iconRes, int titleRes, int resNormal, int resAlt,
                     int shareRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.cardBgRes = resNormal;
            this.cardBgAltRes = resAlt;
            this.shareBgRes = shareRes;
        }
    }
}
