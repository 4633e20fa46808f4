package companion.misc;

import android.content.Context;

import com.torsazo.wear.util.DeviceIdUtil;

/**
 * DeviceIdUtil under the names callers use for the phone's device id.
 */
public class DeviceIdProvider extends DeviceIdUtil {

    public static String getDeviceId(Context context) {
        return getPhoneDeviceId(context);
    }

    public static String getPhoneId(Context context) {
        return getPhoneDeviceId(context);
    }

    public static String getDeviceIdentifier(Context context) {
        return getPhoneDeviceId(context);
    }
}
