package companion.misc;

/** SettingsStore under the name some callers use (its static fields are inherited). */
public class WearableApis extends SettingsStore {
    private WearableApis() {
    }
}
