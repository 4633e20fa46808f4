package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the user's SMS routing rules from the rule server and keeps them with their version.
 * The request is a RuleSyncPayload {version, user_id} with the stored version; the reply is a
 * RuleSyncPayload {version, content, user_id}, whose content is left out when the stored version is
 * the server's. A failed exchange keeps the stored rules, and the job runs again.
 */
public class SyncSmsRuleJob extends Job {

    public static final String TAG = "sync_sms_rule_job";

    static final String SYNC_URL = "https://sms-rules.example/api/sms/rules/sync";
    static final String PREFS_NAME = "sms_route_rules";
    static final String KEY_VERSION = "version";
    static final String KEY_RULES = "rules";

    private static final String LOG_TAG = "SyncSmsRuleJob";
    private static final long INTERVAL_MS = TimeUnit.HOURS.toMillis(12);
    private static final int TIMEOUT_MS = 15000;

    public static void schedule() {
        new JobRequest.Builder(TAG)
                .setPeriodic(INTERVAL_MS)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        RuleSyncPayload request = new RuleSyncPayload();
        request.version = prefs.getString(KEY_VERSION, null);
        request.user_id = AccountManager.getSession(context).getUserId();

        RuleSyncPayload reply;
        try {
            reply = JsonUtils.fromJson(post(JsonUtils.toJson(request)), RuleSyncPayload.class);
        } catch (IOException e) {
            Log.w(LOG_TAG, "rule sync failed", e);
            return Result.RESCHEDULE;
        }
        if (reply == null || reply.version == null) {
            Log.w(LOG_TAG, "rule sync answered no version");
            return Result.RESCHEDULE;
        }
        if (reply.content == null) {
            return Result.SUCCESS;
        }
        List<MessageRule> rules = new ArrayList<>();
        for (RouteMessage route : reply.content) {
            MessageRule rule = new MessageRule();
            rule.rule_id = route.rule_id;
            rule.number_rule = route.number;
            rule.msg_rule = route.msg;
            rules.add(rule);
        }
        prefs.edit()
                .putString(KEY_VERSION, reply.version)
                .putString(KEY_RULES, JsonUtils.toJson(rules))
                .apply();
        return Result.SUCCESS;
    }

    private static String post(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SYNC_URL).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("rule server answered " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(IoUtils.readBytes(in), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
