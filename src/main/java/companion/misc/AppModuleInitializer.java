package companion.misc;

import android.content.Context;

/**
 * Holds the start-up joins of the app's modules, at the end of CompanionApplication.appInit. Every
 * such call of the tree already has its place (see the README), so this one only logs that the
 * step ran, in which process.
 */
public class AppModuleInitializer {
    private static final String TAG = "AppModuleInitializer";

    public static void init(Context context) {
        Logger3.info(TAG, "init in %s", AppContext.getProcessName(context));
    }
}
