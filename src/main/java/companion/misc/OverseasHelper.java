package companion.misc;

/**
 * ApplicationUtil under the name the debug screen uses.
 */
public class OverseasHelper extends ApplicationUtil {

    /**
     * The overseas switch as it stands now: set from R.bool.is_oversea at start and flipped by
     * the debug screen (AppSettings' debug flag).
     */
    public static boolean isOverseas() {
        return AppSettings.isDebugEnabled();
    }
}
