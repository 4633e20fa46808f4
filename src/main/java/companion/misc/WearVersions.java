package companion.misc;

/**
 * Watch version numbers (AppPrefs.getWearVersionNumber) from which a feature is there.
 */
public class WearVersions {

    /**
     * The first version of the first Ticwatch that reports its battery and steps to the home screen.
     */
    public static final long MIN_BATTERY_STEP_VERSION = 400000L;
}
