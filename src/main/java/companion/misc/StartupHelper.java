package companion.misc;

/**
 * The home screen's start-up step. Every start-up call of the tree already has its place (see the
 * README), so this one only logs that the step ran.
 */
public class StartupHelper {
    private static final String TAG = "StartupHelper";

    public static void init() {
        Logger3.info(TAG, "init");
    }
}
