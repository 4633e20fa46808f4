package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsazo.companion.R;
import com.torsazo.wear.util.WatchInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFactsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void overseasFollowsTheResourceFlag() {
        assertTrue(context.getResources().getBoolean(R.bool.is_oversea));
        assertTrue(RegionUtils.isOverseas(context));
        assertTrue(AppInfo.isOverseas(context) && AppUtils.isOverseas(context)
                && DeviceUtils.isOverseas(context));

        final Resources base = context.getResources();
        final Resources home = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.is_oversea ? false : super.getBoolean(id);
            }
        };
        Context homeBuild = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return home;
            }
        };
        assertFalse(RegionUtils.isOverseas(homeBuild));
    }

    @Test
    public void processSuffixIsEmptyForTheMainProcess() {
        String name = AppContext.getProcessName(context);
        assertEquals(context.getPackageName(), name);
        assertEquals("", AppContext.getProcessSuffix(name));
        assertEquals("push", AppContext.getProcessSuffix("com.torsazo.companion:push"));
        assertEquals("", AppContext.getProcessSuffix(null));
    }

    @Test
    public void versionAndChannelComeFromTheManifest() {
        assertEquals("1.0", AppVersionInfo.getVersionName());
        assertEquals(1, AppVersionInfo.getVersionCode());
        assertEquals(1L, AppPrefs.getVersionCode());
        assertFalse(WatchInfoUtils.isCTATestVersion());
        assertEquals(ApplicationUtil.VERSION_TYPE_INTL_ALPHA,
                WatchInfoUtils.getVersionType("4.1.0_intl_a3"));
        assertEquals(ApplicationUtil.VERSION_TYPE_CN_ALPHA, WatchInfoUtils.getVersionType("tic_4.1.0_b12"));
    }

    @Test
    public void phoneDeviceIdIsStableUnderEveryName() {
        String id = DeviceIdProvider.getDeviceId(context);
        assertFalse(id == null || id.isEmpty());
        assertEquals(id, DeviceIdHelper.getDeviceId(context));
        assertEquals(id, DeviceIdProvider.getPhoneId(context));
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils2.isNetworkAvailable(context));
        assertTrue(NetworkUtils.isWifiConnected(context));
        NetworkUtils2.ConnectivityInfo info = NetworkUtils2.getConnectivity(context);
        assertTrue(info.connected);
        assertEquals(ConnectivityManager.TYPE_WIFI, info.type);

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isOnline(context));
        assertEquals(-1, NetworkUtils2.getConnectivity(context).networkType);
    }

    public static class Status {
        public int hashcode;
        public long time;
    }

    @Test
    public void jsonArrayBecomesBeans() {
        List<Status> list = JsonUtils.parseList("[{\"hashcode\":7,\"time\":100},"
                + "{\"hashcode\":8,\"time\":200}]", Status.class);
        assertEquals(2, list.size());
        assertEquals(8, list.get(1).hashcode);
        assertEquals(200L, list.get(1).time);
        assertNull(JsonUtils.parseList("", Status.class));
        assertNull(JsonUtils.parseList("{not json", Status.class));
    }

    @Test
    public void passwordHashIsTheMd5OfTheText() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringHasher.hash("abc"));
    }
}
