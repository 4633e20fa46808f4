/*
 * Tracks taps on push messages through the push module of CompanionTracker.
 */
package companion.misc;

import android.content.Intent;
import android.text.TextUtils;

import com.torsazo.log.Properties;

public class PushTracker2 {

    public static void trackPushClick(Intent intent) {
        if (intent == null) {
            return;
        }

        Properties properties = new Properties();
        properties.put("push_msg_action", intent.getAction());

        final String pushSource = "push";
        String trackFrom = intent.getStringExtra("from");
        // Only intents whose from extra equals push are tracked, with key push_msg_clicked and the
        // intent action as a property; TextUtils.equals treats a missing extra as no match.
        // CompanionTracker must be initialized first.
        if (TextUtils.equals(trackFrom, pushSource)) {
            CompanionTracker.getInstance().getBuilderFactory("push")
                    .simple()
                    .key("push_msg_clicked")
                    .extras(properties)
                    .track();
        }
    }

    public static void onPushOpened(Intent intent) {
        trackPushClick(intent);
    }

}
