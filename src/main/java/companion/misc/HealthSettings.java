package companion.misc;

/**
 * Health settings the watch sends: the daily step goal and the first hour of the active window.
 * 0 means unset: CompanionBridge.saveSettings leaves the stored value alone.
 */
public class HealthSettings {
    public int goal;
    public int healthCountStart;
}
