package companion.misc;

import static companion.misc.HealthDatabaseTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.health.core.data.pojo.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HealthStatisticsTest {
    private Context context;
    private final int day = CalendarUtils.getStartOfDaySeconds(at(1, 12));

    @Before
    public void setUp() {
        // The calls CompanionApplication.onCreate makes.
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        FlowManager.init(context);
        HealthDataManager.init(context);
    }

    @After
    public void tearDown() {
        HealthDataManager.release();
    }

    private static HealthSection section(int time, int steps) {
        HealthSection section = new HealthSection();
        section.time = time;
        section.steps = steps;
        return section;
    }

    @Test
    public void everyWriteReachesTheBoundObserverAsDayTotals() {
        final List<SportStatistic> seen = new ArrayList<>();
        SubscriptionManager subscriptions = new SubscriptionManager();
        subscriptions.add(Bind.bind(HealthDataManager.getInstance().getDataObservable(),
                new ChangeListener<SparseArray<SportStatistic>>() {
                    @Override
                    public void update(DataObservable<SparseArray<SportStatistic>> observable, SparseArray<SportStatistic> values) {
                        seen.add(values.get(day));
                    }
                }));
        SportDataSource store = SportDataSourceProvider.get();
        store.saveSportItem(section(at(1, 10), 150), false);
        store.saveSportItem(section(at(1, 10) + 1800, 120), false);
        store.saveSportItem(section(at(1, 14), 249), false);
        HealthSummary summary = new HealthSummary();
        summary.time = at(1, 20);
        summary.distance = 900;
        store.saveDetailItem(summary, false);
        shadowOf(Looper.getMainLooper()).idle();

        SportStatistic statistic = seen.get(seen.size() - 1);
        assertEquals(519, statistic.getValue(DataType.Step));
        assertEquals(1, statistic.getValue(DataType.Active));
        assertEquals(900, statistic.getValue(DataType.Distance));

        int calls = seen.size();
        subscriptions.clear();
        store.saveSportItem(section(at(1, 16), 1000), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, seen.size());
    }

    @Test
    public void timeChangedBroadcastRecomputesTheStatistics() {
        SqlBuilder.insertInto(SectionRecord.class)
                .columns(SectionRecordTable.stepsColumn, SectionRecordTable.flagColumn,
                        SectionRecordTable.timeColumn, SectionRecordTable.healthTimeColumn)
                .values(400, 0, at(1, 10), 0)
                .execute(FlowManager.getDatabase(HealthMigrations.class).getWritableDatabase());
        shadowOf(Looper.getMainLooper()).idle();
        DataObservable<SparseArray<SportStatistic>> stats = HealthDataManager.getInstance().getDataObservable();
        assertNull(stats.getValue().get(day));

        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, stats.getValue().get(day).getValue(DataType.Step));
    }

    @Test
    public void theLastHourOfADaylightSavingEndDayCountsForThatDay() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 26 October 2025 has 25 hours in Berlin: the clocks went back at 03:00.
            Calendar late = Calendar.getInstance();
            late.clear();
            late.set(2025, Calendar.OCTOBER, 26, 23, 0);
            int lateHour = (int) (late.getTimeInMillis() / 1000);
            int dstDay = CalendarUtils.getStartOfDaySeconds(lateHour);
            SportDataSource store = SportDataSourceProvider.get();
            store.saveSportItem(section(lateHour - 12 * 3600, 100), false);
            store.saveSportItem(section(lateHour, 300), false);
            shadowOf(Looper.getMainLooper()).idle();

            SportStatistic statistic = HealthDataManager.getInstance().getDataObservable().getValue().get(dstDay);
            assertEquals(400, statistic.getValue(DataType.Step));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
