package companion.misc;

import android.content.res.Resources;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.Locale;

/**
 * Texts of the sport values. Inputs: distance in m, duration in ms, speed in m/s, pace in s per
 * m; shown as km, km/h and min per km (mi, mph and min per mi in imperial units).
 */
public final class SportFormatter {
  private static final double METERS_PER_MILE = 1609.344;

  private SportFormatter() {
  }

  public static String formatValue(SportDataType type, double value, boolean imperial) {
    if (type == null) {
      return String.valueOf(Math.round(value));
    }
    switch (type) {
      case Distance:
        double km = value / 1000;
        return String.format(Locale.US, "%.2f", imperial ? UnitsUtility.km2Miles((float) km) : km);
      case Duration:
        return formatDuration((long) value);
      case Speed:
        double kmh = value * 3.6;
        return String.format(Locale.US, "%.1f", imperial ? UnitsUtility.km2Miles((float) kmh) : kmh);
      case Pace:
        long seconds = Math.round(value * (imperial ? METERS_PER_MILE : 1000));
        return String.format(Locale.US, "%d'%02d\"", seconds / 60, seconds % 60);
      default:
        return String.valueOf(Math.round(value));
    }
  }

  public static String formatUnit(Resources res, boolean imperial, SportDataType type) {
    if (type == null) {
      return "";
    }
    switch (type) {
      case Distance:
        return res.getString(imperial ? R.string.health_sport_unit_mile : R.string.health_sport_unit_km);
      case Duration:
        return res.getString(R.string.health_sport_unit_duration);
      case Calorie:
        return res.getString(R.string.health_sport_unit_calorie);
      case HeartRate:
        return res.getString(R.string.health_sport_unit_heart_rate);
      case Steps:
        return res.getString(R.string.health_sport_unit_steps);
      case Speed:
        return res.getString(imperial ? R.string.health_sport_unit_mph : R.string.health_sport_unit_kmh);
      default:
        return res.getString(imperial ? R.string.health_sport_unit_pace_mile : R.string.health_sport_unit_pace_km);
    }
  }

  public static String getUnit(Resources res, boolean imperial, SportDataType type) {
    return formatUnit(res, imperial, type);
  }

  /**
   * "H:MM:SS" from an hour on, "MM:SS" below.
   */
  public static String formatDuration(long ms) {
    return formatDuration(ms, false);
  }

  /**
   * With alwaysHours the hours are shown even when 0 ("0:05:00").
   */
  public static String formatDuration(long ms, boolean alwaysHours) {
    long seconds = Math.max(0, ms) / 1000;
    long hours = seconds / 3600;
    if (hours > 0 || alwaysHours) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
  }
}
