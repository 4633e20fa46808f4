package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.health.companion.HealthActivity;
import com.torsazo.health.companion.HealthCenterActivity;
import com.torsazo.health.companion.HealthMonthSportActivity;
import com.torsazo.health.companion.HealthSportDetailsActivity;
import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.util.UnitsUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import mms.DbSportSession;
import standin.ApacheHttpTestRunner;
import standin.FitnessServerStandIn;
import testing.MainLooperWaits;

/**
 * The health center started with the intent MainActivity's health tile builds, over today's steps,
 * distance and one run the test stores; the fitness server is its stand-in.
 */
@RunWith(ApacheHttpTestRunner.class)
public class HealthCenterScreenTest {
    private final FitnessServerStandIn server = new FitnessServerStandIn();
    private Application app;
    private ActivityController<HealthCenterActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What CompanionApplication.onCreate does for this part.
        AppContext.init(app);
        FlowManager.init(app);
        HealthDataManager.init(app);
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        TrackingInitializer.init();
        // The units the watch sent: metric.
        UnitsUtility.setImperialGetter(new CompanionImperialGetter());
        Prefs.put(app, UnitsReceiver.PREFS_FILE, UnitsReceiver.KEY_UNITS, UnitsReceiver.UNITS_METRIC);
        // no watch is paired: the pull's message to the watch goes nowhere
        TorsazoClient.init(app);
        HealthDataSync.getInstance().clearPendingRequests();
        server.start();
        HealthCloudSyncTest.signIn(app, "tok-1");
        int now = (int) (System.currentTimeMillis() / 1000);
        int today = CalendarUtils.getStartOfDaySeconds(now);
        SportDataSource store = SportDataSourceProvider.get();
        store.saveSportItem(HealthCloudSyncTest.section(today + (now - today) / 2, 4321, 0), false);
        store.saveDetailItem(HealthCloudSyncTest.summary(today + (now - today) / 2, 3500, 120), false);
        // and an older day, so that the first page is not today
        store.saveSportItem(HealthCloudSyncTest.section(today - 3 * 86400 + 36000, 100, 0), false);
        DbSportSession run = new DbSportSession();
        run.sportId = "run-1";
        run.sportType = SportType.OutdoorRunning;
        run.startTime = (today + (now - today) / 2) * 1000L;
        run.duration = 600_000L;
        SportDatabase.getInstance(app).getSession().getDbSportSessionDao().insert(run);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        TorsazoClient.destroy();
        HealthDataManager.release();
    }

    private HealthCenterActivity open() {
        controller = Robolectric.buildActivity(HealthCenterActivity.class,
                new Intent(app, HealthCenterActivity.class)).setup();
        return controller.get();
    }

    private HealthCenterActivity openAndAccept() {
        HealthCenterActivity activity = open();
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.agreement_accept).performClick();
        return activity;
    }

    @Test
    public void agreementShowsOnFirstOpenAndNotAfterAccepting() {
        open();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.agreement_accept).performClick();
        assertFalse(agreement.isShowing());
        controller.pause().stop().destroy();

        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newestPageHeaderShowsTodaysStepsAndDistance() {
        HealthCenterActivity activity = openAndAccept();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        View header = row(currentPage(pager), 0);
        assertEquals("4321", text(header, R.id.health_detail_step));
        assertEquals(String.format(app.getString(R.string.distance_formatter), 3.5f),
                text(header, R.id.health_detail_distance));
    }

    @Test
    public void syncTapToastsSuccess() throws Exception {
        openAndAccept();
        assertEquals(app.getString(R.string.health_main_sync_success), toastAfterSync());
    }

    @Test
    public void syncWithoutTokenToastsTheAuthMessage() throws Exception {
        HealthCloudSyncTest.signIn(app, null);
        openAndAccept();
        assertEquals(app.getString(R.string.health_main_sync_auth_failed), toastAfterSync());
    }

    @Test
    public void dayPageRowsOpenTheirScreens() {
        HealthCenterActivity activity = openAndAccept();
        RecyclerView page = currentPage((ViewPager) activity.findViewById(R.id.view_pager));

        row(page, 0).findViewById(R.id.detail_tip).performClick();
        assertEquals(HealthActivity.class.getName(), next(activity).getComponent().getClassName());

        row(page, 2).performClick();
        Intent detail = next(activity);
        assertEquals(HealthSportDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("run-1", detail.getStringExtra("sportId"));
        assertEquals(SportType.OutdoorRunning, detail.getSerializableExtra("type"));

        row(page, 3).findViewById(R.id.check_history).performClick();
        assertEquals(HealthMonthSportActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void aFullPullThatStoresMoreStepsForTodayShowsTheNewTotalWhenItEnds() throws Exception {
        HealthCenterActivity activity = openAndAccept();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals("4321", text(row(currentPage(pager), 0), R.id.health_detail_step));
        long today = CalendarUtils.getStartOfDaySeconds((int) (System.currentTimeMillis() / 1000)) * 1000L;
        server.addPoint("tok-1", "step_count", today + 60000, today + 1860000, 700);
        server.addPoint("tok-1", "exercise", today + 60000, today + 1860000, 0);

        // The full pull the screen's resume started, run as Android runs DataSyncService.
        Intent pull;
        do {
            pull = shadowOf(app).getNextStartedService();
        } while (!DataSyncService.CMD_PULL_FULL_FROM_WEAR.equals(pull.getStringExtra("command")));
        final ServiceController<DataSyncService> service =
                Robolectric.buildService(DataSyncService.class, pull).create().startCommand(0, 1);
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5021", text(row(currentPage(pager), 0), R.id.health_detail_step));
    }

    /** The sync tap, the service's run of its command, then the toast it leads to. */
    private String toastAfterSync() throws Exception {
        HealthCenterActivity activity = controller.get();
        activity.findViewById(R.id.sync).performClick();
        Intent command;
        do {
            command = shadowOf(app).getNextStartedService();
        } while (!"cmd_push_cloud".equals(command.getStringExtra("command")));
        Robolectric.buildService(DataSyncService.class, command).create().startCommand(0, 1);
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return ShadowToast.getLatestToast() != null;
            }
        }));
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static RecyclerView currentPage(final ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                final RecyclerView page = (RecyclerView) child;
                MainLooperWaits.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return page.getAdapter().getItemCount() == 4;
                    }
                });
                return page;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static View row(RecyclerView page, int position) {
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = page.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
