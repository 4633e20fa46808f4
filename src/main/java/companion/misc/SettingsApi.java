package companion.misc;

/**
 * The location settings API of LocationServices.settingsApi; no caller uses a member of it.
 */
public interface SettingsApi {
}
