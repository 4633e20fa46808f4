package companion.misc;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, hidden from apps) by reflection.
 */
public class SystemPropertyUtils {

    /** The property's value, or def when it is unset or cannot be read. */
    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            ChannelLog.warn("SystemPropertyUtils", "get " + key + " failed", e);
            return def;
        }
    }
}
