package com.torsazo.companion.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.AppUsage;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.BatteryHistory;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.WearBatteryStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import companion.misc.BatteryStatsManager;
import companion.misc.BatteryUsageFragment;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The battery usage screen, started with the intent of the advanced settings' battery_stat row,
 * over a stats file the test writes and the watch's answers as MessageDispatcher hands them to
 * CompanionMessageReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryUsageScreenTest {
    private static final String WATCH = "00:11:22:AA:BB:EE";
    private static final String PATH = "/companion/get_battery_stats";

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeWatch watch;
    private ServiceController<WearableService> wearable;
    private ActivityController<BatteryUsageActivity> screen;

    @Before
    public void setUp() {
        BatteryStatsManager.getInstance().getStatsFile().delete();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (watch != null) {
            setWatchConnected(false);
            TorsazoClient.destroy();
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService.onPeerConnected sets it. */
    private static void setWatchConnected(boolean connected) throws Exception {
        Field flag = TransmitionClient.class.getDeclaredField("mIsConnected");
        flag.setAccessible(true);
        flag.setBoolean(TransmitionClient.getInstance(), connected);
    }

    private void connectWatch() throws Exception {
        watch = new FakeWatch("watch-node-battery", "Test Watch");
        wearable = WatchLink.connect(app, watch, WATCH);
        setWatchConnected(true);
    }

    private BatteryUsageActivity open() {
        screen = Robolectric.buildActivity(BatteryUsageActivity.class,
                new Intent(app, BatteryUsageActivity.class)).setup();
        return screen.get();
    }

    private static AppUsage usage(int drainType, long uid, float percentOfMax, String label) {
        AppUsage usage = new AppUsage();
        usage.draintype = drainType;
        usage.uid = uid;
        usage.percentOfMax = percentOfMax;
        usage.packageLabel = label;
        usage.packageWithHighestDrain = "pkg." + label;
        return usage;
    }

    /** 80 % and falling; an app, the OS, the screen, and a drain of type 9 that is left out. */
    private static WearBatteryStats stats(float appPercent) {
        WearBatteryStats stats = new WearBatteryStats();
        stats.curLevel = 80;
        stats.batteryTimeRemain = 5 * 3600_000L;
        long now = System.currentTimeMillis();
        stats.batteryHistory = new BatteryHistory[3];
        for (int i = 0; i < 3; i++) {
            stats.batteryHistory[i] = new BatteryHistory();
            stats.batteryHistory[i].level = 90 - 5 * i;
            stats.batteryHistory[i].time = now - (3 - i) * 3600_000L;
        }
        stats.appUsage = new AppUsage[] {usage(7, 10050, appPercent, "Maps"), usage(7, 0, 10, ""),
                usage(6, 10051, 90 - appPercent, ""), usage(9, 10052, 500, "Excluded")};
        return stats;
    }

    private static void writeStatsFile(WearBatteryStats stats) throws Exception {
        Files.write(BatteryStatsManager.getInstance().getStatsFile().toPath(), WearBatteryStats.toByteArray(stats));
    }

    /** The rows of a tab (0 software, 1 hardware) as "label percent". */
    private static List<String> rows(BatteryUsageActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        BatteryUsageFragment fragment = (BatteryUsageFragment) ((FragmentPagerAdapter) pager.getAdapter())
                .getItem(tab);
        ListAdapter adapter = fragment.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(activity));
            rows.add(((TextView) row.findViewById(R.id.usage_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.usage_percent)).getText());
        }
        return rows;
    }

    private static boolean progressShown(BatteryUsageActivity activity) {
        return activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
    }

    private static int curvePoints(BatteryUsageActivity activity) {
        BatteryCurveView curve = (BatteryCurveView) activity.findViewById(R.id.battery_curve);
        return curve.pointGroups.isEmpty() ? 0 : curve.pointGroups.get(0).size();
    }

    private static void reply(byte[] data) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(5, "watch-node-battery", PATH, data),
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void aStoredStatsFileFillsTheCurveAndBothTabs() throws Exception {
        writeStatsFile(stats(30));

        BatteryUsageActivity activity = open();

        assertTrue(MainLooperWaits.until(() -> !rows(activity, 1).isEmpty()));
        assertEquals("[Maps 30.0%, Android OS 10.0%, Watch system 0.0%, Others 0.0%]", rows(activity, 0).toString());
        assertEquals("[Screen 60.0%]", rows(activity, 1).toString());
        assertEquals(3, curvePoints(activity));
        // No watch: nothing is asked and no progress shows.
        assertFalse(progressShown(activity));
    }

    @Test
    public void withTheWatchConnectedTheScreenAsksForFreshStats() throws Exception {
        connectWatch();

        BatteryUsageActivity activity = open();

        assertTrue(MainLooperWaits.until(() -> progressShown(activity)));
        assertNotNull(watch.awaitMessage(PATH, 5000));
        assertEquals(0, watch.awaitMessage(PATH, 0).getPayload().length);
    }

    @Test
    public void withoutTheWatchRefreshOnlyToasts() {
        BatteryUsageActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.refresh);

        assertEquals(app.getString(R.string.tip_connect_first), ShadowToast.getTextOfLatestToast());
        assertFalse(progressShown(activity));
    }

    @Test
    public void theWatchsReplyIsStoredAndUpdatesTheOpenScreen() throws Exception {
        writeStatsFile(stats(30));
        BatteryUsageActivity activity = open();
        assertTrue(MainLooperWaits.until(() -> !rows(activity, 1).isEmpty()));
        byte[] fresh = WearBatteryStats.toByteArray(stats(50));

        reply(fresh);
        assertTrue(MainLooperWaits.until(() -> rows(activity, 0).get(0).startsWith("Maps 50")));

        assertEquals("[Maps 50.0%, Android OS 10.0%, Watch system 0.0%, Others 0.0%]", rows(activity, 0).toString());
        assertEquals("[Screen 40.0%]", rows(activity, 1).toString());
        assertArrayEquals(fresh, Files.readAllBytes(BatteryStatsManager.getInstance().getStatsFile().toPath()));
    }

    @Test
    public void aReplyThatDoesNotParseOnlyHidesTheProgressBar() throws Exception {
        writeStatsFile(stats(30));
        byte[] stored = Files.readAllBytes(BatteryStatsManager.getInstance().getStatsFile().toPath());
        connectWatch();
        BatteryUsageActivity activity = open();
        assertTrue(MainLooperWaits.until(() -> progressShown(activity)));

        reply(new byte[] {(byte) 0xff});
        assertTrue(MainLooperWaits.until(() -> !progressShown(activity)));

        assertEquals("[Screen 60.0%]", rows(activity, 1).toString());
        assertArrayEquals(stored, Files.readAllBytes(BatteryStatsManager.getInstance().getStatsFile().toPath()));
    }
}
