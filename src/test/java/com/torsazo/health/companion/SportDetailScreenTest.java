package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.R;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;
import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.util.UnitsUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import companion.misc.AppContext;
import companion.misc.CompanionImperialGetter;
import companion.misc.CompanionTracker;
import companion.misc.HealthDataManager;
import companion.misc.HeartRateSample;
import companion.misc.HeartRateStats;
import companion.misc.OldTracker;
import companion.misc.Prefs;
import companion.misc.SportMonthModel;
import companion.misc.SportStats;
import companion.misc.TrackerConfigFactory;
import mms.DbSportPoint;
import mms.DbSportSession;
import testing.MainLooperWaits;

/**
 * The sport detail screen started as a sport row starts it (extras sportId and type), over an
 * outdoor run the test stores in the sport store.
 */
@RunWith(RobolectricTestRunner.class)
public class SportDetailScreenTest {
    private static final long START = 1_780_000_000_000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What CompanionApplication.onCreate does for this part: the sport host and the store.
        AppContext.init(app);
        FlowManager.init(app);
        HealthDataManager.init(app);
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        // The units the watch sent: metric.
        UnitsUtility.setImperialGetter(new CompanionImperialGetter());
        Prefs.put(app, UnitsReceiver.PREFS_FILE, UnitsReceiver.KEY_UNITS, UnitsReceiver.UNITS_METRIC);
        storeRun();
    }

    @After
    public void tearDown() {
        HealthDataManager.release();
        UnitsUtility.setImperialGetter(null);
    }

    @Test
    public void showsTheRunsSummaryAveragesAndRoute() {
        Activity activity = open();

        assertEquals("5.00", text(activity, R.id.distance));
        assertEquals("30:00", text(activity, R.id.duration));
        // heart rates 100, 120, 125, 140, 145, 110
        assertEquals("Average 123 bpm", text(activity, R.id.heart_rate_average));
        // kilometres of 5, 6, 7, 6 and 6 minutes; 1800 s over 5000 m on average
        assertEquals("Slowest 7'00\" /km", text(activity, R.id.pace_max));
        assertEquals("Average 6'00\" /km", text(activity, R.id.pace_average));
        // 9, 10.8, 7.2, 12.6, 9 and 10.8 km/h
        assertEquals("Average 10 km/h", text(activity, R.id.speed_average));
        assertEquals("Fastest 13 km/h", text(activity, R.id.speed_max));
        assertEquals("Average speed 10 km/h", text(activity, R.id.path_avg_speed));
        // the route presenter got the six points: the map shows, not the placeholder
        assertEquals(View.VISIBLE, activity.findViewById(R.id.path_speed_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.path_no).getVisibility());

        activity.findViewById(R.id.pace_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Pace", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.close).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void heartRateDiagramMarksImproveAndLoseWeightRangesInTheirOwnColours() {
        Activity activity = open();
        // maximum heart rate 190 (age 30): fat burn (lose weight) 120 and 125 first, then aerobic
        // (improve) 140 and 145, so the later of the two strips on the baseline is the improve one
        assertEquals("Improve 12 min", text(activity, R.id.heart_rate_improve));
        final List<RectF> strips = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        activity.findViewById(R.id.heart_rate_diagram).draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                strips.add(new RectF(rect));
                colours.add(paint.getColor());
            }
        });

        assertEquals(2, strips.size());
        int improve = strips.get(0).left > strips.get(1).left ? 0 : 1;
        assertEquals(app.getColor(R.color.health_sport_heart_improve_background), (int) colours.get(improve));
        assertEquals(app.getColor(R.color.health_sport_heart_lose_background), (int) colours.get(1 - improve));
    }

    @Test
    public void deleteConfirmedMarksTheSessionDeletedAndFinishes() throws Exception {
        final Activity activity = open();
        activity.findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals("Sport record deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, monthRecords().size());
    }

    @Test
    public void deleteCancelledKeepsTheSession() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(1, monthRecords().size());
    }

    @Test
    public void shareButtonOpensTheShareScreenForTheSession() {
        Activity activity = open();
        activity.findViewById(R.id.bt_share).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthSportSharesActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("run-7", share.getStringExtra("sportId"));
        assertEquals(SportType.OutdoorRunning, share.getSerializableExtra("type"));
    }

    @Test
    public void heartRateZonesGiveMinutesIndicesAndPeak() {
        // one sample a minute: rest, fat burn twice, aerobic twice (maximum heart rate 190)
        List<HeartRateSample> samples = new ArrayList<>(Arrays.asList(
                new HeartRateSample(0, 100, HeartRateLevel.REST),
                new HeartRateSample(60_000, 120, HeartRateLevel.FAT_BURN),
                new HeartRateSample(120_000, 125, HeartRateLevel.FAT_BURN),
                new HeartRateSample(180_000, 140, HeartRateLevel.AEROBIC),
                new HeartRateSample(240_000, 145, HeartRateLevel.AEROBIC)));
        SportStats stats = new SportStats();
        List<HeartRateSample> split = HeartRateStats.splitIntoZones(samples, 190, stats);

        assertEquals(8, split.size());
        assertEquals(Arrays.asList(1, 4), stats.fatBurnIndices);
        assertEquals(Arrays.asList(4, 6), stats.aerobicIndices);
        assertEquals(2, stats.fatBurnMinutes);
        assertEquals(1, stats.aerobicMinutes);
        assertEquals(7, stats.heartRatePeakIndex);
        assertEquals(145, split.get(stats.heartRatePeakIndex).heartRate);
        assertEquals(126, stats.averageHeartRate);
    }

    /**
     * 30 minutes, 5000 m, points at minutes 0, 5, 11, 18, 24 and 30, one a kilometre.
     */
    private void storeRun() {
        DbSportSession s = new DbSportSession();
        s.sportId = "run-7";
        s.sportType = SportType.OutdoorRunning;
        s.startTime = START;
        s.endTime = START + 1_800_000L;
        s.duration = 1_800_000L;
        s.distance = 5000;
        s.heartRate = 123;
        SportDatabase.getInstance(app).getSession().getDbSportSessionDao().insert(s);
        int[] minutes = {0, 5, 11, 18, 24, 30};
        int[] heartRates = {100, 120, 125, 140, 145, 110};
        double[] speeds = {2.5, 3.0, 2.0, 3.5, 2.5, 3.0};
        for (int i = 0; i < minutes.length; i++) {
            DbSportPoint p = new DbSportPoint();
            p.sportId = "run-7";
            p.timestamp = START + minutes[i] * 60_000L;
            p.distance = 1000 * i;
            p.steps = 900 * i;
            p.heartRate = heartRates[i];
            p.speed = speeds[i];
            p.latitude = 39.9 + i * 0.002;
            p.longitude = 116.4 + i * 0.003;
            SportDatabase.getInstance(app).getSession().getDbSportPointDao().insert(p);
        }
    }

    private Activity open() {
        Intent intent = new Intent(app, HealthSportDetailsActivity.class)
                .putExtra("sportId", "run-7").putExtra("type", SportType.OutdoorRunning);
        final Activity activity = Robolectric.buildActivity(HealthSportDetailsActivity.class, intent)
                .setup().get();
        MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(activity, R.id.distance).isEmpty();
            }
        });
        return activity;
    }

    private List<SportMonthModel.SportDayRecord> monthRecords() throws Exception {
        final SportMonthModel model = new SportMonthModel();
        model.init();
        model.load(START, START + 86_400_000L);
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getRecords().getValue() != null;
            }
        }));
        model.release();
        return model.getRecords().getValue();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
