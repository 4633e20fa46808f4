package companion.misc;

import android.content.Context;
import android.text.TextUtils;

/**
 * Which region line the app and a watch belong to.
 */
public class VersionUtils {

    /** Whether this app is the overseas line. */
    public static boolean isOverseas(Context context) {
        return ApplicationUtil.isOverseas(context);
    }

    /** Whether a watch is of the overseas line, told by its Bluetooth name. */
    public static boolean isI18nWatch(String deviceName) {
        return !TextUtils.isEmpty(deviceName) && deviceName.startsWith("Ticwatch2-i18n");
    }
}
