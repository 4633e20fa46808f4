package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.R;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import companion.misc.AppContext;
import companion.misc.CompanionTracker;
import companion.misc.HealthDataManager;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;
import mms.DbSportSession;
import testing.MainLooperWaits;

/**
 * The monthly sport history started with the intent the health center's check-history button
 * builds, over sessions the test stores: six on the 2nd of this month and one on the 1st.
 */
@RunWith(RobolectricTestRunner.class)
public class SportMonthHistoryTest {
    private Application app;
    private HealthMonthSportActivity activity;
    private ViewPager pager;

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
        for (int i = 0; i < 6; i++) {
            store("second-" + i, 2, 8 + i);
        }
        store("first", 1, 10);
        activity = Robolectric.buildActivity(HealthMonthSportActivity.class,
                new Intent(app, HealthMonthSportActivity.class)).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.viewpager);
    }

    @After
    public void tearDown() {
        HealthDataManager.release();
    }

    @Test
    public void twelveMonthsOldestFirstOpenOnTheCurrentMonth() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(12, adapter.getCount());
        assertEquals(11, pager.getCurrentItem());
        Calendar month = Calendar.getInstance();
        assertEquals(title(month), adapter.getPageTitle(11));
        month.add(Calendar.MONTH, -11);
        assertEquals(title(month), adapter.getPageTitle(0));
    }

    @Test
    public void sessionsOfTwoDaysComeUnderTwoDateRowsAndMarkTwoCalendarDays() {
        RecyclerView sports = loadedList();
        // newest first: the 2nd with its six sessions, then the 1st with one
        assertEquals(9, sports.getAdapter().getItemCount());
        assertEquals(1, sports.getAdapter().getItemViewType(0));
        assertEquals(1, sports.getAdapter().getItemViewType(7));
        assertEquals(dateRow(2), text(holder(sports, 0), R.id.date));

        View calendar = page().findViewById(R.id.calendar);
        assertTrue(dayCell(calendar, "1").isActivated());
        assertTrue(dayCell(calendar, "2").isActivated());
        assertFalse(dayCell(calendar, "3").isActivated());
    }

    @Test
    public void tapOnACalendarDayScrollsTheListToIt() {
        final RecyclerView sports = loadedList();
        assertNull(sports.findViewHolderForAdapterPosition(7));

        dayCell(page().findViewById(R.id.calendar), "1").performClick();
        MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sports.findViewHolderForAdapterPosition(7) != null;
            }
        });
        assertEquals(dateRow(1), text(sports.findViewHolderForAdapterPosition(7), R.id.date));
    }

    @Test
    public void tapOnASessionOpensItsDetails() {
        RecyclerView sports = loadedList();
        sports.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthSportDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("second-5", detail.getStringExtra("sportId"));
        assertEquals(SportType.OutdoorRunning, detail.getSerializableExtra("type"));
    }

    @Test
    public void pickerAndPagerMoveTogether() {
        View picker = activity.findViewById(R.id.date_picker);
        tapLeftNeighbour(picker);
        assertEquals(10, pager.getCurrentItem());

        pager.setCurrentItem(4);
        // the picker followed the pager: its left neighbour is now month 3
        tapLeftNeighbour(picker);
        assertEquals(3, pager.getCurrentItem());
    }

    private void store(String sportId, int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        DbSportSession s = new DbSportSession();
        s.sportId = sportId;
        s.sportType = SportType.OutdoorRunning;
        s.startTime = calendar.getTimeInMillis();
        s.endTime = s.startTime + 1_800_000L;
        s.duration = 1_800_000L;
        s.distance = 5000;
        SportDatabase.getInstance(app).getSession().getDbSportSessionDao().insert(s);
    }

    private View page() {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(11).getView();
    }

    private RecyclerView loadedList() {
        final RecyclerView sports = (RecyclerView) page().findViewById(R.id.sports);
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sports.getAdapter().getItemCount() > 0
                        && sports.findViewHolderForAdapterPosition(0) != null;
            }
        }));
        return sports;
    }

    private void tapLeftNeighbour(View picker) {
        assertTrue(picker.getWidth() > 0);
        float x = picker.getWidth() / 2f - picker.getWidth() / 5f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    private String title(Calendar month) {
        return app.getString(R.string.sports_history, DateFormat.format("MMM", month.getTime()));
    }

    private static String dateRow(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return DateFormat.format("MMM dd", calendar.getTime()).toString();
    }

    private static TextView dayCell(View calendar, String day) {
        ViewGroup weeks = (ViewGroup) calendar;
        // row 0 holds the weekday names
        for (int w = 1; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView cell = (TextView) week.getChildAt(d);
                if (day.equals(cell.getText().toString())) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        assertNotNull(holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position);
    }
}
