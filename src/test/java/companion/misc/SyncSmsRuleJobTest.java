package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.torsazo.companion.account.network.api.AccountInfo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SmsRuleServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncSmsRuleJobTest {

    private final SmsRuleServerStandIn server = new SmsRuleServerStandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountInfo account = new AccountInfo();
        account.setUserId("u42");
        AccountUtils.saveAccountInfo(context, account);
        server.start();
        // No test leaves the job database open.
        JobConfig.setCloseDatabase(true);
        // As the app start does it: the job manager with a creator for the job's tag.
        JobManager.create(context).addJobCreator(tag -> SyncSmsRuleJob.TAG.equals(tag) ? new SyncSmsRuleJob() : null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The job manager is one per process; each test has a new application.
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
    }

    /** Runs the scheduled request the way the library's PlatformJobService does. */
    private Job.Result runScheduled() {
        JobRequest request = scheduled().iterator().next();
        Service service = Robolectric.setupService(PlatformJobService.class);
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
        JobRequest pending = common.getPendingRequest(true, false);
        common.markStarting(pending);
        return common.executeJobRequest(pending, null);
    }

    private Set<JobRequest> scheduled() {
        return JobManager.instance().getAllJobRequestsForTag(SyncSmsRuleJob.TAG);
    }

    private SharedPreferences rulePrefs() {
        return context.getSharedPreferences(SyncSmsRuleJob.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<MessageRule> storedRules() {
        return JsonUtils.parseList(rulePrefs().getString(SyncSmsRuleJob.KEY_RULES, null), MessageRule.class);
    }

    @Test
    public void scheduledSyncStoresServedRulesThatMatch() {
        server.serve("3", new String[]{"r1", "1069\\d+", ".*code \\d{4}.*"});

        SyncSmsRuleJob.schedule();
        SyncSmsRuleJob.schedule();

        assertEquals(1, scheduled().size());
        JobInfo info = context.getSystemService(JobScheduler.class).getPendingJob(scheduled().iterator().next().getJobId());
        assertTrue(info.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.getNetworkType());
        assertEquals(Job.Result.SUCCESS, runScheduled());
        assertEquals("u42", server.requests().get(0).getString("user_id"));
        assertNull(server.requests().get(0).getString("version"));
        assertEquals("3", rulePrefs().getString(SyncSmsRuleJob.KEY_VERSION, null));
        List<MessageRule> rules = storedRules();
        assertEquals(1, rules.size());
        assertEquals("r1", rules.get(0).rule_id);
        assertTrue(rules.get(0).matchesNumber("10690123"));
        assertTrue(rules.get(0).matchesMessage("Your code 4821, do not share it"));
        assertFalse(rules.get(0).matchesNumber("13800000000"));
    }

    /** Rules a sync before this test stored. */
    private void storeRules(String version) {
        MessageRule rule = new MessageRule();
        rule.rule_id = "r1";
        rule.number_rule = "1069\\d+";
        rule.msg_rule = ".*";
        rulePrefs().edit().putString(SyncSmsRuleJob.KEY_VERSION, version)
                .putString(SyncSmsRuleJob.KEY_RULES, JsonUtils.toJson(Collections.singletonList(rule))).commit();
    }

    private void assertRetriedKeepingRules() {
        assertEquals("3", rulePrefs().getString(SyncSmsRuleJob.KEY_VERSION, null));
        assertEquals("r1", storedRules().get(0).rule_id);
        JobRequest request = scheduled().iterator().next();
        assertTrue(request.isPeriodic());
        assertEquals(1, request.getFailureCount());
    }

    @Test
    public void unchangedVersionKeepsStoredRules() {
        storeRules("3");
        server.serve("3", new String[]{"r2", "95\\d+", ".*"});
        SyncSmsRuleJob.schedule();

        assertEquals(Job.Result.SUCCESS, runScheduled());

        assertEquals("3", server.requests().get(0).getString("version"));
        assertEquals(1, storedRules().size());
        assertEquals("r1", storedRules().get(0).rule_id);
    }

    @Test
    public void unreachableServerKeepsStoredRulesAndRetries() {
        storeRules("3");
        server.stop();
        SyncSmsRuleJob.schedule();

        assertEquals(Job.Result.RESCHEDULE, runScheduled());

        assertRetriedKeepingRules();
    }

    @Test
    public void replyThatIsNotJsonKeepsStoredRulesAndRetries() {
        storeRules("3");
        server.serveRaw("<html>busy</html>");
        SyncSmsRuleJob.schedule();

        assertEquals(Job.Result.RESCHEDULE, runScheduled());

        assertRetriedKeepingRules();
    }

    @Test
    public void messageRuleMatchesOnlyWholeInput() {
        MessageRule rule = new MessageRule();
        rule.number_rule = "10086";
        rule.msg_rule = "balance \\d+";

        assertTrue(rule.matchesNumber("10086"));
        assertFalse(rule.matchesNumber("+8610086"));
        assertTrue(rule.matchesMessage("balance 12"));
        assertFalse(rule.matchesMessage("Your balance 12 yuan"));
    }
}
