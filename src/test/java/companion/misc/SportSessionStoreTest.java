package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportRunningState;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import mms.DaoSession;
import mms.DbSportPoint;
import mms.DbSportSession;

/**
 * The sport store: "/sports" messages from the watch through MessageDispatcher, registered as
 * CompanionApplication does, and SportMonthModel reading the stored sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class SportSessionStoreTest {
    private static final long START = 1_780_000_000_000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What CompanionApplication.onCreate does for this part.
        AppContext.init(app);
        FlowManager.init(app);
        HealthDataManager.init(app);
        MessageDispatcher.registerReceiver("/sports", HealthDataManager.getInstance());
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/sports");
        HealthDataManager.release();
    }

    @Test
    public void watchSessionIsStoredWithItsPoints() throws Exception {
        fromWatch(session("run-1", 3_600_000L).toJSONString());
        waitFor(sessionCount(1));

        DbSportSession s = (DbSportSession) dao().getDbSportSessionDao().loadAll().get(0);
        assertEquals(START - 5, s.timestamp);
        assertEquals(SportType.OutdoorRunning, s.sportType);
        assertEquals(5000d, s.targetValue, 0);
        assertEquals(SportDataType.Distance, s.targetType);
        assertEquals(START, s.startTime);
        assertEquals(START + 3_700_000L, s.endTime);
        assertEquals(3_600_000L, s.duration);
        assertEquals(2500L, s.distance);
        assertEquals(180L, s.calorie);
        assertEquals(131L, s.heartRate);
        assertEquals(3100L, s.steps);
        assertEquals("1200,1300", s.getPauseTimes());
        assertEquals(SportRunningState.Stopped, s.currentRunning);
        assertFalse(s.isDeleted);
        assertTrue(s.uploaded);
        assertEquals("acc-7", s.accountId);
        assertEquals("run-1", s.sportId);

        List<Object> points = dao().getDbSportPointDao().loadAll();
        assertEquals(2, points.size());
        DbSportPoint p = (DbSportPoint) points.get(1);
        assertEquals(START + 1000, p.timestamp);
        assertEquals("run-1", p.sportId);
        assertEquals(12L, p.distance);
        assertEquals(120L, p.heartRate);
        assertEquals(20L, p.steps);
        assertEquals(5L, p.accuracy);
        assertEquals(2.5, p.speed, 0);
        assertEquals(116.4, p.longitude, 0);
        assertEquals(39.9, p.latitude, 0);
    }

    @Test
    public void sameSportIdUpdatesTheSession() throws Exception {
        fromWatch(session("run-1", 1000L).toJSONString());
        JSONObject again = session("run-1", 2000L);
        again.getJSONArray("points").remove(0);
        fromWatch(again.toJSONString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Object> all = dao().getDbSportSessionDao().loadAll();
                return all.size() == 1 && ((DbSportSession) all.get(0)).duration == 2000L;
            }
        });
        assertEquals(1, dao().getDbSportPointDao().loadAll().size());
    }

    @Test
    public void payloadThatDoesNotParseStoresNothing() throws Exception {
        fromWatch("{\"sportId\":\"bad\",\"duration\":");
        // The messages are handled one after another: once the next one is stored, the first is done.
        fromWatch(session("run-2", 1000L).toJSONString());
        waitFor(sessionCount(1));
        assertEquals("run-2", ((DbSportSession) dao().getDbSportSessionDao().loadAll().get(0)).sportId);
    }

    @Test
    public void monthModelDeliversThePeriodsSessions() throws Exception {
        store("in-1", START, 1_800_000L, false);
        store("in-2", START + 7_200_000L, 600_000L, false);
        store("later", START + 90_000_000L, 600_000L, false);

        List<SportMonthModel.SportDayRecord> records = load(START, START + 86_400_000L);
        assertEquals(2, records.size());
        SportMonthModel.SportDayRecord r = records.get(1);
        assertEquals("in-1", r.sportId);
        assertEquals(START, r.date.getTime());
        assertEquals(START, r.startTime);
        assertEquals(SportType.OutdoorRunning, r.type);
        assertEquals(SportType.OutdoorRunning, r.sportType);
        assertEquals(1_800_000L, r.durationMs);
        // 2500 m of a 5000 m target
        assertEquals(50, r.percent);
        assertEquals("in-2", records.get(0).sportId);
    }

    @Test
    public void deletedSessionIsNotListed() throws Exception {
        store("kept", START, 600_000L, false);
        store("deleted", START + 1000, 600_000L, true);

        List<SportMonthModel.SportDayRecord> records = load(START, START + 86_400_000L);
        assertEquals(1, records.size());
        assertEquals("kept", records.get(0).sportId);
    }

    private JSONObject session(String sportId, long duration) {
        JSONObject s = new JSONObject();
        s.put("timestamp", START - 5);
        s.put("sportType", "OutdoorRunning");
        s.put("targetValue", 5000d);
        s.put("targetType", "Distance");
        s.put("startTime", START);
        s.put("endTime", START + 3_700_000L);
        s.put("duration", duration);
        s.put("distance", 2500);
        s.put("calorie", 180);
        s.put("heartRate", 131);
        s.put("steps", 3100);
        s.put("pauseTimes", "1200,1300");
        s.put("currentRunning", "Stopped");
        s.put("isDeleted", false);
        s.put("uploaded", true);
        s.put("accountId", "acc-7");
        s.put("sportId", sportId);
        JSONArray points = new JSONArray();
        for (int i = 0; i < 2; i++) {
            JSONObject p = new JSONObject();
            p.put("timestamp", START + i * 1000);
            p.put("distance", 12 * i);
            p.put("heartRate", 110 + 10 * i);
            p.put("steps", 20 * i);
            p.put("accuracy", 5);
            p.put("speed", 2.5);
            p.put("longitude", 116.4);
            p.put("latitude", 39.9);
            points.add(p);
        }
        s.put("points", points);
        return s;
    }

    private void store(String sportId, long startTime, long duration, boolean deleted) {
        DbSportSession s = session(sportId, duration).toJavaObject(DbSportSession.class);
        s.startTime = startTime;
        s.isDeleted = deleted;
        dao().getDbSportSessionDao().insert(s);
    }

    private List<SportMonthModel.SportDayRecord> load(long start, long end) throws Exception {
        final SportMonthModel model = new SportMonthModel();
        model.init();
        model.load(start, end);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return model.getRecords().getValue() != null;
            }
        });
        model.release();
        return model.getRecords().getValue();
    }

    private void fromWatch(String json) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1",
                "/sports/cmd_wear_push_to_phone", json.getBytes(StandardCharsets.UTF_8)), app);
    }

    private DaoSession dao() {
        return SportDatabase.getInstance(app).getSession();
    }

    private Callable<Boolean> sessionCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao().getDbSportSessionDao().count() == count;
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
