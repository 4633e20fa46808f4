package companion.misc;

/**
 * LocationServices.settingsApi.
 */
public class SettingsApiImpl implements SettingsApi {
}
