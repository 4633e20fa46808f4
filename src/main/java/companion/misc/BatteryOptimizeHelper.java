package companion.misc;

/**
 * BatteryOptimizeUtils under the name the home screen uses.
 */
public class BatteryOptimizeHelper extends BatteryOptimizeUtils {
}
