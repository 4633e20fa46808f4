package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthDatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    static int at(int daysAgo, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    private void oldFile(int version, String... sql) {
        File file = context.getDatabasePath(HealthDatabase.NAME + ".db");
        // The app's start made the current database; this test starts from an older file (init
        // closes the open one).
        FlowManager.init(context);
        context.deleteDatabase(file.getName());
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        db.setVersion(version);
        db.close();
    }

    private List<String> strings(String sql) {
        SqlDatabase db = FlowManager.getDatabase(HealthMigrations.class).getWritableDatabase();
        List<String> values = new ArrayList<>();
        Cursor cursor = db.query(sql, new Object[0]);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private List<HealthSummary> summaries() {
        return new ArrayList<>(SportDataSourceProvider.get().queryDetailItems(0, Integer.MAX_VALUE));
    }

    @Test
    public void firstQueryCreatesTheSixTablesAtVersionSix() {
        FlowManager.init(context);
        assertTrue(summaries().isEmpty());
        assertEquals("[calorie, health_motion_event, health_recorder, health_result, heart_rate, steps]",
                strings("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name").toString());
        assertEquals("[6]", strings("PRAGMA user_version").toString());
    }

    @Test
    public void versionOneFileGetsTheMigratedColumns() {
        oldFile(1, "CREATE TABLE steps(_id INTEGER PRIMARY KEY AUTOINCREMENT, steps INTEGER NOT NULL,"
                        + " time INTEGER NOT NULL, record_time INTEGER NOT NULL, distance INTEGER NOT NULL)",
                "CREATE TABLE calorie(_id INTEGER PRIMARY KEY AUTOINCREMENT, calorie INTEGER NOT NULL, time INTEGER NOT NULL)",
                "CREATE TABLE heart_rate(_id INTEGER PRIMARY KEY AUTOINCREMENT, heart_rate INTEGER NOT NULL, time INTEGER NOT NULL)",
                "INSERT INTO steps(steps, time, record_time, distance) VALUES (1000, " + at(1, 18) + ", 0, 800)");
        FlowManager.init(context);
        assertEquals(800, summaries().get(0).distance);
        assertEquals("[_id, steps, time, record_time, distance, duration, flag, account]",
                strings("SELECT name FROM pragma_table_info('steps')").toString());
        assertEquals("[_id, calorie, time, flag, account]", strings("SELECT name FROM pragma_table_info('calorie')").toString());
        assertEquals("[_id, heart_rate, time, flag, account]", strings("SELECT name FROM pragma_table_info('heart_rate')").toString());
    }

    @Test
    public void versionFiveStepsBecomeOneSummaryPerDayFromItsLastRow() {
        StringBuilder rows = new StringBuilder("INSERT INTO steps(steps, flag, time, record_time, distance, duration) VALUES ");
        for (int day = 3; day >= 1; day--) {
            rows.append(day == 3 ? "" : ",").append("(500, 0, ").append(at(day, 9)).append(", 0, 400, 0)")
                    .append(",(").append(day * 1000).append(", 0, ").append(at(day, 18)).append(", 0, ").append(day * 700).append(", 0)");
        }
        String[] create = new String[8];
        int i = 0;
        for (TableAdapter<?> table : new HealthDatabase().getTables()) {
            create[i++] = table.getCreateTableSql();
        }
        create[6] = rows.toString();
        create[7] = "INSERT INTO health_recorder(steps, flag, time, distance, calorie) VALUES (1, 0, " + at(3, 8) + ", 1, 1)";
        oldFile(5, create);
        FlowManager.init(context);

        List<HealthSummary> summaries = summaries();
        assertEquals(4, summaries.size());
        for (int day = 3; day >= 1; day--) {
            HealthSummary summary = summaries.get(3 - day);
            assertEquals(at(day, 18), summary.time);
            assertEquals(day * 700, summary.distance);
        }
        assertEquals(0, summaries.get(3).distance);
        assertEquals(0, SqlBuilder.select().from(StepRecord2.class).count());
    }

    @Test
    public void summaryOlderThanTheStoredOneOfItsDayWritesNothing() {
        FlowManager.init(context);
        HealthSummary evening = new HealthSummary();
        evening.time = at(0, 18);
        evening.distance = 500;
        SportDataSourceProvider.get().saveDetailItem(evening, false);
        HealthSummary morning = new HealthSummary();
        morning.time = at(0, 10);
        morning.distance = 900;

        assertEquals(500, SportDataSourceProvider.get().saveDetailItem(morning, true).distance);
        List<HealthSummary> stored = summaries();
        assertEquals(1, stored.size());
        assertEquals(500, stored.get(0).distance);
        assertTrue(SportDataSourceProvider.get().isEnabled());
    }

    private static HealthSection section(int time, int steps) {
        HealthSection section = new HealthSection();
        section.time = time;
        section.steps = steps;
        section.exercise = steps / 100;
        return section;
    }

    @Test
    public void sectionsMatchOnExactTimeAndSinceCoversThatDayOnly() {
        FlowManager.init(context);
        SportDataSource store = SportDataSourceProvider.get();
        store.saveSportItem(section(at(0, 10), 100), false);
        store.saveSportItem(section(at(0, 10), 300), false);
        store.saveSportItem(section(at(0, 10) + 60, 50), false);
        store.saveSportItem(section(at(1, 10), 70), false);

        List<HealthSection> today = new ArrayList<>(store.querySportItemsSince(at(0, 12) * 1000L));
        assertEquals(2, today.size());
        assertEquals(300, today.get(0).steps);
        assertEquals(3, today.get(0).exercise);
        assertEquals(50, today.get(1).steps);
        assertEquals(3, store.getSportItems().size());
    }
}
