package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torsazo.stream.sms.SmsReceiver;

/**
 * Follows the SMS switch of the notification settings: SMS handling runs only while it is on.
 */
public class SmsSettings {

    /**
     * Enables or disables SmsReceiver, so incoming SMS, MMS and send results reach
     * SmsReceiverService only while the switch is on. The manifest declares it disabled, like the
     * switch's default.
     */
    public static void setSmsEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, SmsReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
