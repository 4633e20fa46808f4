package companion.misc;

import android.content.Context;

/**
 * Holds the main process's start-up work that comes before TorsazoClient.init. Every such call of
 * the tree already has its place (see the README), so this one only logs that the step ran, in
 * which process.
 */
public class EarlyInitializer {
    private static final String TAG = "EarlyInitializer";

    public static void init(Context context) {
        Logger3.info(TAG, "init in %s", AppContext.getProcessName(context));
    }
}
