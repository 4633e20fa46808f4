/*
 * Reads and writes two boolean flags in the private "contact_data_config" preferences file. Every
 * call reloads the preferences, and writes use commit, which blocks until stored. The static prefs
 * and editor fields are overwritten on each call and carry no state between calls.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class ContactPreferences {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static boolean isLastContactPermissionGranted(Context context) {
        prefs = context.getSharedPreferences("contact_data_config", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        return prefs.getBoolean("last_contact_permission", false);
    }

    public static void setLastContactPermission(Context context, boolean isGranted) {
        prefs = context.getSharedPreferences("contact_data_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("last_contact_permission", isGranted);
        editor.commit();
    }

    public static boolean isMessageSeen(Context context) {
        prefs = context.getSharedPreferences("contact_data_config", Context.MODE_PRIVATE);
        // Defaults to true, so the message counts as seen until false is stored.
        return prefs.getBoolean("is_message_seen", true);
    }

    public static void setMessageSeen(Context context, boolean isSeen) {
        prefs = context.getSharedPreferences("contact_data_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("is_message_seen", isSeen);
        editor.commit();
    }
}
