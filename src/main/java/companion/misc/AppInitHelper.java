package companion.misc;

import android.content.Context;

/**
 * The home screen's start-up work of the home (domestic) builds. Every such call of the tree already
 * has its place (see the README), so this one only logs that the step ran, once per process.
 */
public class AppInitHelper {
    private static final String TAG = "AppInitHelper";
    private static final AppInitHelper INSTANCE = new AppInitHelper();

    private boolean initialized;

    public static AppInitHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (!initialized) {
            initialized = true;
            Logger3.info(TAG, "init in %s", AppContext.getProcessName(context));
        }
    }
}
