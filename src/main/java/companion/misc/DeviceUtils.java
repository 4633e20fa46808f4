package companion.misc;

/**
 * ApplicationUtil under the name some callers use.
 */
public class DeviceUtils extends ApplicationUtil {
}
