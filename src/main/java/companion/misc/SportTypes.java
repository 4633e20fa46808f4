package companion.misc;

import com.torsazo.companion.health.sport.data.pojo.SportType;

/**
 * Which sport types record a route.
 */
public final class SportTypes {
  private SportTypes() {
  }

  public static boolean isSupported(SportType type) {
    return type == SportType.OutdoorRunning || type == SportType.OutdoorWalk
        || type == SportType.OutdoorBike;
  }
}
