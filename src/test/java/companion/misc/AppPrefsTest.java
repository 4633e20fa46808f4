package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void developAndTestModeHaveOneHomeForBothNames() {
        AppPrefs.setDeveloperMode(context, true);
        assertTrue(AppSettings.isDevelopMode(context));
        AppSettings.setDevelopMode(context, false);
        assertFalse(AppPrefs.isDevelopMode(context));

        AppSettings.setTestMode(context, true);
        assertTrue(AppPrefs.isTestModeEnabled(context));
        AppPrefs.setTestModeEnabled(context, false);
        assertFalse(AppSettings.isTestMode(context));
    }

    @Test
    public void popAdsSavedByTheAdModuleAreTheHomeScreensList() {
        AppPrefs.setPopAds("[{\"id\":1}]");
        assertEquals("[{\"id\":1}]", AppPrefs.getPopList());
        AppPrefs.savePopList("");
        assertEquals("", AppPrefs.getPopList());
    }

    @Test
    public void pairingIsNeededUntilAWatchIsSavedOrSetupPutOff() {
        assertTrue(AppPrefs.needsPairing(context));
        AppPrefs.saveDeviceAddress(context, "AA:BB:CC:DD:EE:FF");
        AppPrefs.saveDeviceName("Ticwatch2");
        assertFalse(AppPrefs.needsPairing(context));
        assertEquals("AA:BB:CC:DD:EE:FF", AppPrefs.getConnectedAddress(context));
        assertEquals("Ticwatch2", AppPrefs.getWatchDeviceName());

        AppPrefs.saveDeviceAddress(context, "");
        assertTrue(AppPrefs.needsPairing(context));
        AppPrefs.markSetupSkipped(context);
        assertFalse(AppPrefs.needsPairing(context));
    }

    @Test
    public void watchVersionNumberReadsHoweverItWasStored() {
        assertEquals("", AppPrefs.getTicwearVersion());
        AppSettings.getPrefs(context).edit().putInt(AppPrefs.KEY_WEAR_VERSION_NUMBER, 44000).apply();
        assertEquals(44000L, AppPrefs.getWatchVersion());
        assertEquals("44000", AppPrefs.getTicwearVersion());
    }

    @Test
    public void versionMatchFollowsTheWatchVersionType() {
        // overseas build, version name "1.0": type unknown
        assertTrue(AppPrefs.isVersionMatched(context));
        AppSettings.getPrefs(context).edit()
                .putString(AppPrefs.KEY_WEAR_VERSION_NAME, "Tic_4.1.0_intl").apply();
        assertFalse(AppPrefs.isVersionMatched(context));
        AppSettings.getPrefs(context).edit()
                .putString(AppPrefs.KEY_WEAR_VERSION_NAME, "Tic_4.1").apply();
        assertTrue(AppPrefs.isVersionMatched(context));
    }
}
