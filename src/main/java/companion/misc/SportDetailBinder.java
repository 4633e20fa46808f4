/*
 * Helpers for sport detail screens: null-safe checks for a sport type and a list, ceiling division
 * by three, and filling a header pair of text views with a sport's duration, title and time range.
 */
package companion.misc;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

public class SportDetailBinder {

    public static boolean isValidSportType(SportType type) {
        return (type != null) && SportTypes.isSupported(type);
    }

    public static boolean isEmptyList(List<?> list) {
        return (list == null) || (list.size() == 0);
    }

    /**
     * Rounds a non-negative num up to a multiple of three before dividing, e.g. 7 becomes 9 and
     * gives 3, while 6 gives 2.
     */
    public static int ceilDivideByThree(int num) {
        if ( num % 3 != 0) num += 3 - num % 3;
        return num / 3;
    }

    public static void bindSportHeader(Context context, TextView headerView, TextView rangeView,
                                       SportType sportType, SportRecord sportRecord) {
        Resources res = context.getResources();

        // sports title
        String sportTypeString = res.getString(SportStyles.getInstance()
                .getStyleMap().get(sportType).titleRes);
        // The title comes from the sport's entry in SportStyles, so the type must have one there;
        // the minute value from ms2min is rounded up with Math.ceil.
        int durationInMinutes = (int)Math.ceil(UnitsUtility.Time.ms2min(sportRecord.durationMs));
        headerView.setText(res.getString(R.string.sports_unit, durationInMinutes, sportTypeString));

        // sport start / end time
        CharSequence startTimeText = DateFormat.format("MMM dd HH:mm", sportRecord.startTime);
        // The end shows only the time of day, while the start also shows month and day.
        CharSequence endTimeText = DateFormat.format("HH:mm", sportRecord.endTime);
        rangeView.setText(context.getString(R.string.health_sport_detail_duration, startTimeText, endTimeText));
    }
}
