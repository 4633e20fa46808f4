package companion.misc;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import java.util.Locale;

/**
 * The tracker category of a sport type: its name in lower case with underscores
 * ("outdoor_running"), "unknown" without a type.
 */
public final class SportCategoryMapper {
  private SportCategoryMapper() {
  }

  public static String getCategory(SportType type) {
    if (type == null) {
      return "unknown";
    }
    return type.name().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
  }

  public static String toCategory(SportType type) {
    return getCategory(type);
  }

  public static String categoryOf(SportType type) {
    return getCategory(type);
  }
}
