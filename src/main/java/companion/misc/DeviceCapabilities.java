package companion.misc;

/**
 * What the health center shows on this phone.
 */
public final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    /** The header shows the three rings (steps, exercise, active hours), not the single old one. */
    public static boolean supportsProgressRing() {
        return true;
    }
}
