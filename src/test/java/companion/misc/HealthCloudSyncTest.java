package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import com.alibaba.fastjson.JSONObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.health.companion.DataSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.ApacheHttpTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.FitnessServerStandIn;

/**
 * Pushes to the fitness server as HealthCenterActivity's sync tap does, with no watch connected.
 */
@RunWith(ApacheHttpTestRunner.class)
public class HealthCloudSyncTest {
    private final FitnessServerStandIn server = new FitnessServerStandIn();
    private final List<SyncResults.Result> results = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        FlowManager.init(context);
        HealthDataSync.getInstance().clearPendingRequests();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void signIn(Application context, String token) {
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-1");
        account.setToken(token);
        AccountUtils.saveAccountInfo(context, account);
    }

    static HealthSection section(int time, int steps, int exercise) {
        HealthSection section = new HealthSection();
        section.time = time;
        section.steps = steps;
        section.exercise = exercise;
        return section;
    }

    static HealthSummary summary(int time, int distance, int calorie) {
        HealthSummary summary = new HealthSummary();
        summary.time = time;
        summary.distance = distance;
        summary.calorie = calorie;
        return summary;
    }

    /** The sync tap: the command with a reply Messenger, run by the service, until its result. */
    private SyncResults.Result pushWithReply() throws InterruptedException {
        // The services the app's start started and bound.
        shadowOf(context).clearStartedServices();
        DataSyncService.sendCommand(context, DataSyncService.CMD_PUSH_CLOUD, new Messenger(new SyncResults.Callback() {
            @Override
            public void onSyncResult(SyncResults.Result result) {
                results.add(result);
            }
        }));
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(DataSyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DataSyncService.class, intent).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void unsyncedRowsBeforeTodayArePatchedAndMarkedSynced() throws Exception {
        signIn(context, "tok-1");
        SportDataSource store = SportDataSourceProvider.get();
        int yesterday = HealthDatabaseTest.at(1, 9);
        int today = HealthDatabaseTest.at(0, 0);
        store.saveSportItem(section(yesterday, 1200, 15), false);
        store.saveDetailItem(summary(yesterday, 900, 45), false);
        store.saveSportItem(section(today, 300, 2), false);

        SyncResults.Result result = pushWithReply();

        assertTrue(result.success);
        assertEquals(1, result.errorCode);
        assertEquals(DataSyncService.class.getName(), result.className);
        // The data source was made first, then the PATCH went to it.
        assertEquals("POST", server.requests().get(0).method);
        FitnessServerStandIn.Request patch = server.requests().get(1);
        assertEquals("PATCH", patch.method);
        assertEquals("/v1/users/me/data_sources/raw:" + context.getPackageName() + ":1/data_sets", patch.path);
        assertEquals("tok-1", patch.token);
        assertEquals(2, server.requests().size());
        // Yesterday's section and summary as four points; today's row stays local and unsynced.
        List<JSONObject> points = server.points("tok-1");
        StringBuilder values = new StringBuilder();
        for (JSONObject point : points) {
            assertEquals(yesterday * 1000L, point.getLongValue("start_time_millis"));
            values.append(point.getString("data_type")).append('=').append(point.getIntValue("int_val")).append(' ');
        }
        assertEquals("calorie=45 distance=900 exercise=15 step_count=1200 ", values.toString());
        assertEquals(1, store.getSportItems().size());
        assertEquals(today, store.getSportItems().iterator().next().time);
        assertTrue(store.getDetailItems().isEmpty());
        assertEquals("raw:" + context.getPackageName() + ":1", context.getSharedPreferences("health", 0)
                .getString("health_data_source" + AppContext.getVersionName(), null));
    }

    @Test
    public void patchAnswerWithoutErrCodeGivesNetworkCodeAndKeepsRowsUnsynced() throws Exception {
        signIn(context, "tok-2");
        server.answer("PATCH", 200, "{\"status\":\"ok\"}");
        SportDataSourceProvider.get().saveSportItem(section(HealthDatabaseTest.at(2, 10), 50, 1), false);

        SyncResults.Result result = pushWithReply();

        assertFalse(result.success);
        assertEquals(3, result.errorCode);
        assertEquals(1, SportDataSourceProvider.get().getSportItems().size());
    }

    @Test
    public void patchAnswerWithAnotherErrCodeGivesNetworkCodeAndKeepsRowsUnsynced() throws Exception {
        signIn(context, "tok-4");
        server.answer("PATCH", 200, "{\"err_code\":1}");
        SportDataSourceProvider.get().saveSportItem(section(HealthDatabaseTest.at(2, 10), 50, 1), false);

        SyncResults.Result result = pushWithReply();

        assertFalse(result.success);
        assertEquals(3, result.errorCode);
        assertEquals(1, SportDataSourceProvider.get().getSportItems().size());
    }

    @Test
    public void noTokenGivesCodeFourAndNoRequest() throws Exception {
        signIn(context, null);
        SportDataSourceProvider.get().saveSportItem(section(HealthDatabaseTest.at(2, 10), 50, 1), false);

        SyncResults.Result result = pushWithReply();

        assertEquals(4, result.errorCode);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void nothingUnsentGivesOneAndNoRequest() throws Exception {
        signIn(context, "tok-3");
        SportDataSourceProvider.get().saveSportItem(section(HealthDatabaseTest.at(2, 10), 50, 1), true);

        SyncResults.Result result = pushWithReply();

        assertTrue(result.success);
        assertEquals(1, result.errorCode);
        assertTrue(server.requests().isEmpty());
    }
}
