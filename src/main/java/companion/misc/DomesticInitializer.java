package companion.misc;

import android.content.Context;

/**
 * Holds the start-up work of the home (domestic) builds only. Every such call of the tree already
 * has its place (see the README), so this one only logs that the step ran, in which process.
 */
public class DomesticInitializer {
    private static final String TAG = "DomesticInitializer";

    public static void init(Context context) {
        Logger3.info(TAG, "init in %s", AppContext.getProcessName(context));
    }
}
