package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.health.companion.provider.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import companion.misc.AppContext;
import companion.misc.CompanionTracker;
import companion.misc.HealthDataManager;
import companion.misc.HealthRecordManager;
import companion.misc.HealthSection;
import companion.misc.OldTracker;
import companion.misc.SportDataSourceProvider;
import companion.misc.TrackerConfigFactory;
import companion.misc.TrackingInitializer;

/**
 * The health detail screen started with the intent the health center's page header builds, over
 * today's steps and exercise the test stores in the health store.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthDetailScreenTest {
    private Application app;
    private ActivityController<HealthActivity> controller;
    /** Days of this week so far, Monday first. */
    private int daysThisWeek;

    @Before
    public void setUp() {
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
        // no watch is paired: the pull's message to the watch goes nowhere
        TorsazoClient.init(app);
        daysThisWeek = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        HealthSection section = new HealthSection();
        long now = System.currentTimeMillis() / 1000;
        section.time = (int) (now - (now - startOfToday()) / 2);
        section.steps = 600 * daysThisWeek;
        section.exercise = 600;
        SportDataSourceProvider.get().saveSportItem(section, false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TorsazoClient.destroy();
        HealthDataManager.release();
    }

    private HealthActivity open() {
        controller = Robolectric.buildActivity(HealthActivity.class,
                new Intent(app, HealthActivity.class)).setup();
        return controller.get();
    }

    @Test
    public void opensOnTheWeekTabWithTheWeeksAverage() {
        HealthActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        // 600 steps a day of this week so far, all stored today
        assertEquals(app.getString(R.string.health_average) + " 600 " + app.getString(R.string.health_step_unit),
                text(currentPage(pager), R.id.step_number));
    }

    @Test
    public void dayTabShowsTodaysStepsAgainstTheGoal() {
        HealthActivity activity = open();
        activity.findViewById(R.id.day).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        View today = currentPage(pager);
        int steps = 600 * daysThisWeek;
        assertEquals(steps + "/8000 " + app.getString(R.string.health_step_unit), text(today, R.id.step_number));
        assertEquals(steps * 100 / 8000 + "%", text(today, R.id.step_percent));
        assertEquals("10/30 " + app.getString(R.string.health_time_unit), text(today, R.id.time_number));
    }

    @Test
    public void firstDayOfTheListShowsItsSteps() {
        // A day older than the 30 days always listed, so it is the first page of the day list.
        HealthSection old = new HealthSection();
        old.time = (int) (startOfToday() - 40 * 86400L + 12 * 3600);
        old.steps = 1234;
        SportDataSourceProvider.get().saveSportItem(old, false);
        HealthActivity activity = open();
        activity.findViewById(R.id.day).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // swiped back one day at a time, as far as the list goes
        while (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1234/8000 " + app.getString(R.string.health_step_unit),
                text(currentPage(pager), R.id.step_number));
    }

    @Test
    public void weekAndMonthListsRunOldestFirstWithMinutes() {
        HealthRecordManager records = HealthRecordManager.getInstance(app);
        List<HealthRecordManager.TimeRange> weeks = records.getWeekRanges();
        long now = System.currentTimeMillis();
        HealthRecordManager.TimeRange thisWeek = weeks.get(weeks.size() - 1);
        assertTrue(thisWeek.start <= now && now <= thisWeek.end);
        assertTrue(weeks.get(0).start < thisWeek.start);

        List<Recorder.Item> steps = new ArrayList<>();
        List<Recorder.Item> time = new ArrayList<>();
        List<Recorder.Item> count = new ArrayList<>();
        records.loadWeekData(steps, time, count, weeks.size() - 1);
        assertEquals(daysThisWeek, time.size());
        assertEquals(10, time.get(daysThisWeek - 1).value);

        List<Long> months = records.getMonthTimes();
        time.clear();
        records.loadMonthData(new ArrayList<Recorder.Item>(), time, new ArrayList<Recorder.Item>(),
                months.size() - 1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, time.size());
        assertEquals(10, time.get(today - 1).value);
        assertTrue(months.get(0) < months.get(months.size() - 1));
    }

    @Test
    public void resumeStartsTheFullPull() {
        open();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!DataSyncService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals("cmd_pull_full_from_wear", service.getStringExtra("command"));
    }

    @Test
    public void rowTitleOpensItsExplanation() {
        HealthActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        currentPage(pager).findViewById(R.id.count_title).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.health_info_count_title), text(dialog.getWindow().getDecorView(),
                R.id.health_info_title));
    }

    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
