package companion.misc;

import android.app.Activity;

/**
 * Takes the home screen when it is created. Every start-up call of the tree already has its place
 * (see the README), so this one only logs which screen attached.
 */
public class ActivityHelper {
    private static final String TAG = "ActivityHelper";

    public static void attach(Activity activity) {
        Logger3.info(TAG, "attach %s", activity.getClass().getName());
    }
}
