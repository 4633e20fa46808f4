package companion.misc;

/**
 * Whether the phone app shows the full health data (exercise time and active hours beside steps).
 */
public final class HealthFeature {
    private HealthFeature() {
    }

    /** This app keeps and shows all three kinds. */
    public static boolean isSupported() {
        return true;
    }
}
