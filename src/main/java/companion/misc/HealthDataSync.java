/*
 * Moves health data between a paired wear device, a local sport store and a cloud fitness service.
 * The singleton needs init with a Context before use, because the network, preference and bridge
 * calls all read that context. A pull fetches the last year of cloud points, pairs them by start
 * time into step/exercise sections and distance/calorie summaries in dataStore, then sends the
 * wear a Recorder. A push either asks a connected wear for its data first, queueing a
 * PendingRequest whose Messenger gets the result later, or goes straight to the cloud. Rows
 * accepted by a successful PATCH are marked in one transaction, and observers on notifier are told
 * of changes on the main thread.
 */
package companion.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.health.companion.model.MessageReply;
import com.torsazo.health.companion.provider.CreateDataSourceRequest;
import com.torsazo.health.companion.provider.CreateDataSourceResponse;
import com.torsazo.health.companion.provider.DataSet;
import com.torsazo.health.companion.provider.GetDataSetResponse;
import com.torsazo.health.companion.provider.PatchDataSetRequest;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.core.data.pojo.DataType;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HealthDataSync {
    /**
     * Created lazily on the first getInstance call; the constructor builds a Handler on the main
     * Looper and takes the store from SportDataSourceProvider.
     */
    private static HealthDataSync instance;
    /**
     * Application context set by init; stays null until then, and every network, preference and
     * bridge call here reads it.
     */
    private Context context;
    /**
     * Read only in notifyDataObservers; while it is null, change notifications are dropped.
     */
    private DataChangeNotifier notifier;
    private Handler mainHandler;
    /**
     * Name of the cloud data source. Empty means none is known yet, which makes pullFromWeb and
     * pushToCloud call createDataSource first.
     */
    private String dataSourceName;
    /**
     * Holds the app version name, so each version reads and writes its own stored data-source
     * name, and a new version starts with an empty one.
     */
    private String prefKey;
    /**
     * FIFO of push requests waiting for the wear's data. requestPush adds to it, and
     * onWearPushReceived takes the head and clears the rest, so only the oldest waiting Messenger
     * gets a reply.
     */
    public Queue<PendingRequest> pendingRequests = new ArrayDeque<>();
    private SportDataSource dataStore;

    public static HealthDataSync getInstance() {
        if (instance == null) {
            instance = new HealthDataSync();
        }
        return instance;
    }

    private HealthDataSync() {
        mainHandler = new Handler(Looper.getMainLooper());
        dataStore = SportDataSourceProvider.get();
    }

    public void init(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        prefKey = "health_data_source" + AppContext.getVersionName();
        // Must come after prefKey is set, because readDataSourceName looks up that key.
        dataSourceName = readDataSourceName();
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no default network, which counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Acts only when the message can't be parsed or carries messageId 0; a message with a non-zero
     * messageId is ignored.
     */
    public synchronized void onSyncRequest(String messageJson) {
        MessageReply messageReply = JSON.parseObject(messageJson, MessageReply.class);
        if (messageReply == null || messageReply.messageId == 0) {
            // The web is tried only until a pull has once stored data and set the pull flag; after
            // that, requests go straight to the wear pull.
            if (!isPullFlagSet()) {
                // 从Web拉数据
                String account = CompanionBridge.getInstance().getAccountId(context);
                String token = CompanionBridge.getInstance().getToken(context);
                if (!isNetworkAvailable(context) || TextUtils.isEmpty(account) || TextUtils.isEmpty
                        (token)) {
                    // An otherwise empty Recorder with err_code 3 goes to the wear when the web
                    // pull can't start for lack of network, account or token.
                    Recorder recorder = new Recorder();
                    recorder.err_code = 3;

                    CompanionBridge.getInstance().sendMessage("/health/cmd_wear_pull_from_phone",
                            JSON.toJSONBytes(recorder));
                } else {
                    pullFromWeb();
                }
            }
            // Runs in every branch of the outer check, after the web pull when one happened, so
            // the wear always gets the local data that exists.
            sendWearPull();
        }
    }

    /**
     * Unlike onSyncRequest, this skips the pull-flag check and always tries the web.
     */
    public synchronized void startPull() {
        pullFromWeb();
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources"})
    private void pullFromWeb() {
        String account = CompanionBridge.getInstance().getAccountId(context);
        String token = CompanionBridge.getInstance().getToken(context);
        if (!isNetworkAvailable(context) || TextUtils.isEmpty(account) || TextUtils.isEmpty
                (token)) {
            return;
        }
        // If creation fails, the name stays empty and the pull still runs, because the URL below
        // uses the fixed default source id rather than dataSourceName.
        if (TextUtils.isEmpty(dataSourceName)) {
            createDataSource();
        }

        long end = Calendar.getInstance().getTimeInMillis();
        // The window runs from the same calendar moment one year back to now. Calendar.add handles
        // leap years, so the span is 365 or 366 days of epoch milliseconds.
        Calendar start = Calendar.getInstance();
        // 从先从现在的去年开始同步
        start.add(Calendar.YEAR, -1);
        long startTime = start.getTimeInMillis();
        String urlStr = buildDataSetUrl(String.valueOf(startTime),
                String.valueOf(end), "derived:com.torsazo.fitness");
        // Read before the request. On failure a flag set earlier stays set, and a flag that was
        // unset is written again as 0.
        boolean notPulledYet = !isPullFlagSet();
        HttpURLConnection connection = null;
        try {
            Logger.debug("health.HealthDataSync", " pullFromWeb url " + urlStr);
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // The header token is fetched again through getToken, not taken from the local checked
            // above.
            connection.addRequestProperty("Token", getToken());

            // HttpURLConnection throws an IOException here for error statuses, so those land in
            // the catch block.
            String responseBody = readStream(connection.getInputStream());
            Logger.debug("health.HealthDataSync", " pullFromWeb responseBody " + responseBody);
            GetDataSetResponse result = JSON.parseObject(responseBody, GetDataSetResponse.class);
            // Only a parsed body with a data_set counts as success; then the flag is set and the
            // wear refreshed.
            if (result != null && result.data_set != null) {
                saveDataSetPoints(result.data_set);
                savePullFlag(true);
                // When reached from onSyncRequest, the wear gets a second pull message from the
                // sendWearPull there.
                refreshWearPull();
            }
        } catch (Exception e) {
            // Every failure, including JSON parse errors, is only logged, and only when ERROR
            // logging is enabled for the tag.
            if (Log.isLoggable("health.HealthDataSync", Log.ERROR)) {
                Log.e("health.HealthDataSync", " e " + e);
            }
            if (notPulledYet) {
                savePullFlag(false);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void saveDataSetPoints(final DataSet dataSet) {
        // 保存DataPoints
        int size = dataSet.points == null ? 0 : dataSet.points.size();
        LongSparseArray<StepExerciseEntry> entries = new LongSparseArray<>();
        LongSparseArray<DistanceCalorieEntry> dataSummaries = new LongSparseArray<>();
        for (int i = 0; i < size; i++) {
            DataSet.Point point = dataSet.points.get(i);
            if (TextUtils.equals("calorie", point.data_type) || TextUtils
                    .equals("distance", point.data_type)) {
                DistanceCalorieEntry summary = dataSummaries.get(point.start_time_millis);
                if (summary == null) {
                    summary = new DistanceCalorieEntry();
                    summary.distance = -1;
                    summary.calorie = -1;
                }
                if (TextUtils.equals("calorie", point.data_type)) {
                    summary.calorie = point.int_val;
                } else if (TextUtils.equals("distance", point.data_type)) {
                    summary.distance = point.int_val;
                }
                // put replaces the entry at that key, so when two points of the same type share a
                // start time, the last one wins.
                dataSummaries.put(point.start_time_millis, summary);
            } else {
                StepExerciseEntry entry = entries.get(point.start_time_millis);
                if (entry == null) {
                    entry = new StepExerciseEntry();
                    entry.steps = -1;
                    entry.exercise = -1;
                }
                if (TextUtils.equals("exercise", point.data_type)) {
                    entry.exercise = point.int_val;
                } else if (TextUtils.equals("step_count", point.data_type)) {
                    entry.steps = point.int_val;
                }
                entries.put(point.start_time_millis, entry);
            }
        }

        if (entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                long key = entries.keyAt(i);
                StepExerciseEntry entryItem = entries.valueAt(i);
                // Example: step_count 50 and exercise 3 at 1,700,000,000,000 ms give a section at
                // time 1,700,000,000 s; a lone exercise point leaves steps at -1 and is skipped.
                if (key > 0L && entryItem.steps >= 0 && entryItem.exercise >= 0) {
                    HealthSection section = new HealthSection();
                    // Stored times are seconds cast to int. Current epoch seconds, around 1.7
                    // billion, fit below the int limit of 2,147,483,647.
                    section.time = (int) TimeUnit.MILLISECONDS.toSeconds(key);
                    section.exercise = entryItem.exercise;
                    section.steps = entryItem.steps;
                    // Cloud rows are saved with true, while wear rows in mergeRecorderData are
                    // saved with false.
                    dataStore.saveSportItem(section, true);
                }
            }
        }
        if (dataSummaries.size() > 0) {
            for (int i = 0; i < dataSummaries.size(); i++) {
                long time = dataSummaries.keyAt(i);
                DistanceCalorieEntry detailItem = dataSummaries.valueAt(i);
                if (time > 0 && detailItem.distance >= 0 && detailItem.calorie >= 0) {
                    HealthSummary summary = new HealthSummary();
                    summary.time = (int) (TimeUnit.MILLISECONDS.toSeconds(time));
                    summary.distance = detailItem.distance;
                    summary.calorie = detailItem.calorie;
                    dataStore.saveDetailItem(summary, true);
                }
            }
        }

        // Observers are told whenever any point was grouped, even if no entry passed the
        // completeness checks.
        if ((entries.size() > 0) || (dataSummaries.size() > 0)) {
            notifyDataObservers();
        }
    }

    private String buildDataSetsUrl(String dataSourceName) {
        // An empty name falls back to the fixed default derived source id.
        if (TextUtils.isEmpty(dataSourceName)) {
            dataSourceName = "derived:com.torsazo.fitness";
        }

        return "https://fitness.example/v1/users/me/data_sources/" + dataSourceName + "/data_sets";
    }

    private String buildDataSetUrl(String start, String end, String dataSourceName) {
        if (TextUtils.isEmpty(dataSourceName)) {
            dataSourceName = "derived:com.torsazo.fitness";
        }
        // Builds a path ending in "data_sets/<start>-<end>", with both bounds given as
        // epoch-millisecond strings.
        return "https://fitness.example/v1/users/me/data_sources/" + dataSourceName + "/data_sets"
                + "/" + start + "-" + end;
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources"})
    private void pushToCloud(final Messenger replyTo, boolean fromWear) {
        String account = CompanionBridge.getInstance().getAccountId(context);
        String token = CompanionBridge.getInstance().getToken(context);

        // Reply codes: nothing to send gives 0 from the wear or 1 otherwise. A missing account or
        // token gives 4. No network, any exception or an answer that marks nothing synced gives 2
        // from the wear or 3 otherwise. Only the no-data and success replies pass fromWear through.
        if (!UnsentDataTracker.hasUnsentData()) {
            Logger.debug("health.HealthDataSync", "haveUnsendData false");
            replyToMessenger(replyTo, fromWear, fromWear ? 0 : 1);
            return;
        }

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            replyToMessenger(replyTo, false, 4);
            return;
        }

        if (!isNetworkAvailable(context)) {
            replyToMessenger(replyTo, false, fromWear ? 2 : 3);
            return;
        }

        if (TextUtils.isEmpty(dataSourceName)) {
            createDataSource();
        }

        String urlStr = buildDataSetsUrl(dataSourceName);
        Logger.debug("health.HealthDataSync", "pushtocloud url " + urlStr);

        DataSet dataSet = new DataSet();
        dataSet.data_source_name = dataSourceName;

        PatchDataSetRequest requestData = new PatchDataSetRequest();
        // All rows are fetched; fillDataSet keeps only those from past days.
        Collection<HealthSection> sections = dataStore.getSportItems();
        Collection<HealthSummary> summaries = dataStore.getDetailItems();
        final List<Integer> sectionIds = new ArrayList<>(sections.size());
        final List<Integer> summaryIds = new ArrayList<>(summaries.size());
        // fillDataSet appends each accepted row's time in seconds to the id lists. Those values
        // are what setDetailEnabled (sections) and setSportEnabled (summaries) receive.
        fillDataSet(context, dataSet, sections, summaries, sectionIds, summaryIds);

        // points stays null when both collections are empty, because fillDataSet only creates the
        // list when it has rows.
        int totalPointCount = dataSet.points == null ? 0 : dataSet.points.size();
        Logger.debugFormat("health.HealthDataSync", "Found %d sections and %d summaries, that's %d points to push.",
            sections.size(), summaries.size(), totalPointCount);

        // A store whose rows are all from today, or all have time 0, ends here and is reported
        // like "no unsent data".
        if (totalPointCount == 0) {
            replyToMessenger(replyTo, fromWear, fromWear ? 0 : 1);
            return;
        }

        requestData.data_set = dataSet;

        HttpURLConnection connection = null;
        try {
            String jsonObject = JSON.toJSONString(requestData);
            Logger.debug("health.HealthDataSync", "pushtocloud jsonObject " + jsonObject);

            // A new client per call; the 30-second connect and socket timeouts are set on the
            // request's own params.
            HttpClient httpClient = new DefaultHttpClient();
            PatchRequest httpPatch = new PatchRequest(urlStr);
            httpPatch.setHeader("Content-Type", "application/json; charset=utf-8");
            httpPatch.setHeader("Token", getToken());
            httpPatch.setEntity(new StringEntity(jsonObject, "utf-8"));
            HttpParams httpParameters = httpPatch.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            HttpResponse response = httpClient.execute(httpPatch);
            if (response != null) {
                StatusLine statusLine = response.getStatusLine();
                // Success needs HTTP 200, a body and err_code 0 or 400102; any other outcome falls
                // through to the failure reply after these checks.
                if (statusLine != null && statusLine.getStatusCode() == 200) {
                    HttpEntity entity;
                    if ((entity = response.getEntity()) != null) {
                        String responseBody = EntityUtils.toString(entity, "utf-8");
                        entity.consumeContent();
                        Logger.debug("health.HealthDataSync", "pushtocloud responseBody " + responseBody);
                        // getInteger returns null when err_code is absent, and unboxing it into
                        // int throws, which the catch turns into the failure reply.
                        int errCode = JSON.parseObject(responseBody).getInteger("err_code");
                        if (errCode == 0 || errCode == 400102) {
                            Logger.debugFormat("health.HealthDataSync", "pushtocloud success, mark %d sections and %d summaries as synced",
                                sectionIds.size(), summaryIds.size());
                            // Marking runs in one database transaction, so all listed ids are
                            // updated together.
                            FlowManager.getDatabase(HealthMigrations.class).executeTransaction(new Transaction() {
                                @Override
                                public void execute(SqlDatabase databaseWrapper) {
                                    for (int id : sectionIds) {
                                        dataStore.setDetailEnabled(id, true);
                                        Logger.debugFormat("health.HealthDataSync", "mark section %d as synced", id);
                                    }
                                    for (int id : summaryIds) {
                                        dataStore.setSportEnabled(id, true);
                                        Logger.debugFormat("health.HealthDataSync", "mark summary %d as synced", id);
                                    }
                                }
                            });
                            // Returning here keeps the failure reply after the checks from also
                            // being sent.
                            replyToMessenger(replyTo, fromWear, fromWear ? 0 : 1);
                            return;
                        }
                    }
                }
            }
            replyToMessenger(replyTo, false, fromWear ? 2 : 3);
        } catch (Exception e) {
            if (Log.isLoggable("health.HealthDataSync", Log.ERROR)) {
                Log.e("health.HealthDataSync", " e " + e);
            }
            replyToMessenger(replyTo, false, fromWear ? 2 : 3);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public  static void fillDataSet(Context context, DataSet dataSet, @NonNull Collection<HealthSection> sections,
            @NonNull Collection<HealthSummary> summaries, @NonNull List<Integer> sectionIds, @NonNull List<Integer>
                                            summaryIds) {
        // Turns rows into cloud points. Only rows with time > 0 that start before local midnight
        // today are used; rows left out are not added to the id lists and stay unmarked. Min start
        // and max end are tracked across both kinds of row.
        long minStartTime = Long.MAX_VALUE;
        long maxEndTime = Long.MIN_VALUE;
        long todayMillis = CalendarUtils.getStartOfDay(System.currentTimeMillis()).getTimeInMillis();
        if (!sections.isEmpty()) {
            // A fresh list replaces any points already on dataSet.
            dataSet.points = new ArrayList<>();
            for (HealthSection section : sections) {
                DataSet.Point countPoint, exercisePoint;
                countPoint = new DataSet.Point();
                exercisePoint = new DataSet.Point();
                int secondsInt = section.time;
                long secondsLong = TimeUnit.SECONDS.toMillis(secondsInt);
                // Each section spans 30 minutes. Example: time 1,700,000,000 s gives start
                // 1,700,000,000,000 ms and end 1,700,001,800,000 ms.
                long tailLong = secondsLong + TimeUnit.MINUTES.toMillis(30);
                if (secondsLong > 0 && secondsLong < todayMillis) {
                    if (secondsLong < minStartTime) {
                        minStartTime = secondsLong;
                    }
                    if (tailLong > maxEndTime) {
                        maxEndTime = tailLong;
                    }

                    exercisePoint.start_time_millis = secondsLong;
                    countPoint.start_time_millis = secondsLong;
                    exercisePoint.end_time_millis = tailLong;
                    countPoint.end_time_millis = tailLong;
                    countPoint.int_val = section.steps;
                    exercisePoint.int_val = section.exercise;
                    countPoint.data_type = "step_count";
                    exercisePoint.data_type = "exercise";

                    dataSet.points.add(countPoint);
                    dataSet.points.add(exercisePoint);
                    // The id list gets the row's time in seconds, not a database key.
                    sectionIds.add(secondsInt);
                }
            }
        }

        if (!summaries.isEmpty()) {
            // Sections may have created the list already; it is created here only when they did
            // not.
            if (dataSet.points == null) {
                dataSet.points = new ArrayList<>();
            }
            for (HealthSummary summary : summaries) {
                DataSet.Point distancePoint, caloriePoint;
                int secondInt = summary.time;
                long secondLong = TimeUnit.SECONDS.toMillis(secondInt);
                if (secondLong > 0 && secondLong < todayMillis) {
                    if (secondLong < minStartTime) {
                        minStartTime = secondLong;
                    }
                    // Summary points are instants, with start equal to end, so the same value can
                    // extend maxEndTime.
                    if (secondLong > maxEndTime) {
                        maxEndTime = secondLong;
                    }

                    distancePoint = new DataSet.Point();
                    caloriePoint = new DataSet.Point();
                    distancePoint.start_time_millis = secondLong;
                    caloriePoint.start_time_millis = secondLong;
                    distancePoint.end_time_millis = secondLong;
                    caloriePoint.end_time_millis = secondLong;
                    distancePoint.int_val = summary.distance;
                    caloriePoint.int_val = (int) summary.calorie;
                    distancePoint.data_type = "distance";
                    caloriePoint.data_type = "calorie";

                    dataSet.points.add(distancePoint);
                    dataSet.points.add(caloriePoint);
                    summaryIds.add(secondInt);
                }
            }
        }

        // The sentinels survive when no row was accepted; then the data set's own min and max stay
        // unset.
        if (minStartTime != Long.MAX_VALUE) {
            dataSet.min_start_time_ms = minStartTime;
        }
        if (maxEndTime != Long.MIN_VALUE) {
            dataSet.max_end_time_ms = maxEndTime;
        }
    }

    private void createDataSource() {
        // POSTs the app package and version and the device model and fingerprint. Only err_code 0
        // stores the returned name; any failure is just logged, so the name stays empty and the
        // next pull or push tries again.
        CreateDataSourceRequest requestData = new CreateDataSourceRequest();
        requestData.application.package_name = context.getPackageName();
        requestData.application.version = AppContext.getVersionName();
        requestData.device.model = Build.MODEL;
        requestData.device.version = Build.FINGERPRINT;

        String urlStr = "https://fitness.example/v1/users/me/data_sources";

        HttpURLConnection connection = null;
        try {
            String jsonObject = JSON.toJSONString(requestData);
            Logger.debug("health.HealthDataSync", "requestDataSource jsonObject " + jsonObject);

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);

            connection.addRequestProperty("Token", getToken());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body has to be written before getInputStream, because reading the response sends
            // the request.
            connection.getOutputStream().write(jsonObject.getBytes("utf-8"));
            connection.getOutputStream().flush();

            String responseBody = readStream(connection.getInputStream());
            Logger.debug("health.HealthDataSync", "requestDataSource responseBody " + responseBody);

            CreateDataSourceResponse result = JSON.parseObject(responseBody, CreateDataSourceResponse.class);
            Logger.debug("health.HealthDataSync", " requestDataSource  result " +
                    responseBody);
            // A null parse result throws here and ends in the catch, like any other failure.
            if (result.err_code == 0) {
                saveDataSourceName(result.data_source_name);
            }
        } catch (Exception e) {
            Logger.error("health.HealthDataSync", " e " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static BufferedReader newReader(InputStream stream) {
        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        return new BufferedReader(new InputStreamReader(stream));
    }

    private static String readStream(InputStream stream) throws IOException {
        return readAll(newReader(stream));
    }

    private static String readAll(BufferedReader reader) throws IOException {
        // Lines are joined with no separators, so newlines are dropped; the finally block closes
        // the reader and with it the stream.
        StringBuilder response = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            reader.close();
        }
        return response.toString();
    }

    private void replyToMessenger(Messenger replyTo, boolean fromWear, int code) {
        // A null replyTo, for example from a wear push with no queued request, sends no reply at
        // all.
        if (replyTo != null) {
            SyncResultReporter.report(replyTo, DataSyncService.class.getName(), fromWear, code);
        }
    }

    private void saveWearData(String messageJson) {
        // Empty messages are ignored and get no acknowledgement.
        if (TextUtils.isEmpty(messageJson)) {
            return;
        }
        Logger.debug("health.HealthDataSync", " saveWearData " + messageJson);
        Recorder recorder = JSON.parseObject(messageJson, Recorder.class);

        mergeRecorderData(recorder);

        saveGoalSettings(recorder);

        MessageReply reply = new MessageReply();
        // The acknowledgement echoes the wear's messageId so the wear can match it to its push.
        reply.messageId = recorder.messageId;
        byte[] msgData = JSON.toJSONBytes(reply);
        CompanionBridge.getInstance().sendMessage("/health/cmd_new_wear_push_to_phone", msgData);
    }

    public synchronized void refreshWearPull() {
        sendWearPull();
    }

    public synchronized void logMotionEvent(String messageJson) {
        Logger.debug("health.HealthDataSync", " syncMotionEvent " + messageJson);
    }

    private void sendWearPull() {
        Recorder recorder = buildRecorder();
        // Each pull message is stamped with the current time in milliseconds as its messageId.
        recorder.messageId = System.currentTimeMillis();
        CompanionBridge.getInstance().sendMessage("/health/cmd_wear_pull_from_phone", JSON.toJSONBytes(recorder));
    }

    private Recorder buildRecorder() {
        // Each section from querySportItemsSince(now) becomes two items with the same time: a step
        // item and an exercise item in the time list. The provider is called directly here, not
        // through dataStore.
        Recorder recorder = new Recorder();
        long lastSyncSportTime = System.currentTimeMillis();
        for (HealthSection item : SportDataSourceProvider.get().querySportItemsSince(lastSyncSportTime)) {
            int time = item.time;
            int steps = item.steps;
            int timeList = item.exercise;
            Recorder.Item stepsItem = new Recorder.Item(time, steps);
            recorder.obtainSteps().add(stepsItem);
            Recorder.Item list = new Recorder.Item(time, timeList);
            recorder.obtainTimeList().add(list);
        }
        return recorder;
    }

    public synchronized void sendGoal(int goal) {
        //发送goal给手表
        Recorder recorder = new Recorder();
        recorder.goal = goal;
        CompanionBridge.getInstance().sendMessage("/health/cmd_wear_pull_from_phone", JSON.toJSONBytes(recorder));
    }

    public synchronized void sendHealthCountStart(int healthCountStart) {
        //发送health_count_start设置
        Recorder recorder = new Recorder();
        recorder.health_count_start = healthCountStart;
        CompanionBridge.getInstance().sendMessage("/health/cmd_wear_pull_from_phone", JSON.toJSONBytes(recorder));
    }

    public void sendPushToPhone() {
        // An empty payload asks the wear to push; its data comes back through onWearPushReceived.
        CompanionBridge.getInstance().sendMessage("/health/cmd_wear_push_to_phone", new byte[0]);
    }

    private void mergeRecorderData(Recorder recorder) {
        // Merges a wear upload into the store. Summaries are keyed by the start of their local day
        // in seconds, sections by their exact time. A size mismatch throws in debug builds and is
        // only logged otherwise, and the merge then goes on.
        final int distanceSize = recorder.distances == null ? 0 : recorder.distances.size();
        final int calorieSize = recorder.cals == null ? 0 : recorder.cals.size();
        final int stepSize = recorder.steps == null ? 0 : recorder.steps.size();
        final int exerciseSize = recorder.time_list == null ? 0 : recorder.time_list.size();
        // The capacities are only initial sizes; both arrays grow as needed.
        SparseArray<HealthSummary> summaryItems = new SparseArray<>(distanceSize);
        SparseArray<HealthSection> sectionItems = new SparseArray<>(stepSize);

        if (distanceSize != calorieSize) {
            String errorInfo = "distance size " + distanceSize + " and calorie size " +
                    calorieSize + " not equals!";
            if (Logger.isDebug()) {
                throw new IllegalArgumentException(errorInfo);
            } else {
                Logger.error("health.HealthDataSync", errorInfo);
            }
        }

        if (stepSize != exerciseSize) {
            String errorInfo = "step size " + stepSize + " and exercise size " +
                    exerciseSize + " not equals!";

            if (Logger.isDebug()) {
                throw new IllegalArgumentException(errorInfo);
            } else {
                Logger.error("health.HealthDataSync", errorInfo);
            }
        }

        // 校正
        fillSummaries(summaryItems, recorder.distances, DataType.Distance);
        fillSummaries(summaryItems, recorder.cals, DataType.Calorie);
        fillSections(sectionItems, recorder.steps, DataType.Step);
        fillSections(sectionItems, recorder.time_list, DataType.Exercise);

        // 更新数据库
        for (int i = 0; i < summaryItems.size(); i++) {
            HealthSummary summary = summaryItems.valueAt(i);
            // Rows whose two values are both zero or below are not saved.
            if (summary.distance > 0 || summary.calorie > 0) {
                Logger.debugFormat("health.HealthDataSync", "Update summary %s", summary);
                dataStore.saveDetailItem(summary, false);
            }
        }
        for (int i = 0; i < sectionItems.size(); i++) {
            HealthSection section = sectionItems.valueAt(i);
            if (section.steps > 0 || section.exercise > 0) {
                Logger.debugFormat("health.HealthDataSync", "Update section %s", section);
                dataStore.saveSportItem(section, false);
            }
        }

        // 通知数据更新
        if (stepSize > 0) {
            notifyDataObservers();
        }
    }

    private static final Comparator<Recorder.Item>
            timeDescComparator = new Comparator<Recorder.Item>() {
        @Override
        public int compare(Recorder.Item lhs, Recorder.Item rhs) {
            return compareTimeDesc(lhs, rhs);
        }

        public int compareTimeDesc(Recorder.Item lhs, Recorder.Item rhs) {
            // Newest first: a larger time sorts before a smaller one, and equal times compare as
            // 0.
            return lhs.time > rhs.time ? -1 : lhs.time < rhs.time ? 1 : 0;
        }
    };

    private void fillSummaries(@NonNull SparseArray<HealthSummary> summaries,
            @Nullable List<Recorder.Item> items, @NonNull DataType to) {
        if (items == null || items.isEmpty() || (to != DataType.Distance && to != DataType.Calorie)) {
            return;
        }

        // The copy keeps the sort from reordering the recorder's own list.
        items = new ArrayList<>(items);
        Collections.sort(items, timeDescComparator);

        int lastTime = 0;
        for (Recorder.Item item : items) {
            int time;
            if ((time = item.time) > 0) {
                if (lastTime == 0 || !CalendarUtils.isSameDay(time, lastTime)) {
                    // lastTime holds the day start, so later items are compared against that day.
                    lastTime = CalendarUtils.getStartOfDaySeconds(time);
                    HealthSummary summary = summaries.get(lastTime);
                    if (summary == null) {
                        summary = new HealthSummary();
                    }

                    // Distance and calorie share one summary per day, so its time becomes the
                    // newer of the two newest items.
                    if (time > summary.time) {
                        summary.time = time;
                    }

                    if (to == DataType.Distance) {
                        summary.distance = item.value;
                    } else {
                        summary.calorie = item.value;
                    }
                    // SparseArray.append falls back to put for keys not above the largest, so the
                    // descending day keys are still stored correctly.
                    summaries.append(lastTime, summary);
                }
            }
        }
    }

    private void fillSections(@NonNull SparseArray<HealthSection> sections,
            @Nullable List<Recorder.Item> items,
            @NonNull DataType to) {
        if (items == null || items.isEmpty() || (to != DataType.Step && to != DataType.Exercise)) {
            return;
        }

        for (Recorder.Item item : items) {
            int time;
            if ((time = item.time) > 0) {
                HealthSection section = sections.get(time);
                if (section == null) {
                    section = new HealthSection();
                }

                if (time > section.time) {
                    section.time = time;
                }

                if (to == DataType.Step) {
                    section.steps = item.value;
                } else {
                    section.exercise = item.value;
                }
                // section.time equals time here: a new section starts at 0 and takes time, and a
                // found one was stored under that time.
                sections.append(section.time, section);
            }
        }
    }

    private void notifyDataObservers() {
        // 通知观察者更新数据
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (notifier != null) {
                    if (notifier.countObservers() > 0) {
                        notifier.markChanged();
                        notifier.notifyObservers();
                    }
                }
            }
        });
    }

    private void saveGoalSettings(Recorder recorder) {
        // A goal or start value of 0 or below is left at the HealthSettings default; the settings
        // are saved either way.
        HealthSettings info = new HealthSettings();
        if (recorder.goal > 0) {
            info.goal = recorder.goal;
        }
        if (recorder.health_count_start > 0) {
            info.healthCountStart = recorder.health_count_start;
        }
        CompanionBridge.getInstance().saveSettings(context, info);
    }

    public synchronized void requestPush(Messenger replyTo) {
        // With a wear connected, the request waits in the queue and the cloud push happens once
        // the wear data arrives. Otherwise the push runs now with fromWear false.
        if (CompanionBridge.getInstance().isWearConnected()) {
            PendingRequest task = new PendingRequest("cmd_push_cloud", "cmd_wear_push_to_phone",
                    replyTo);
            HealthDataSync.getInstance().pendingRequests.add(task);
            sendPushToPhone();
        } else {
            pushToCloud(replyTo, false);
        }
    }

    public synchronized void onWearPushReceived(String messageJson) {
        // The stored data is saved before the push, so the cloud gets it too. Only the oldest
        // queued Messenger gets the result; any other waiting request is cleared with no reply.
        saveWearData(messageJson);
        PendingRequest task = HealthDataSync.getInstance().pendingRequests.poll();
        Messenger replyTo = task != null ? task.replyTo : null;
        HealthDataSync.getInstance().pendingRequests.clear();
        pushToCloud(replyTo, true);
    }

    private String getToken() {
        return CompanionBridge.getInstance().getToken(context);
    }

    private String readDataSourceName() {
        // An empty default means no source yet, which leads to createDataSource on first use.
        return context.getSharedPreferences("health", 0)
                .getString(prefKey,
                        "");
    }

    private void saveDataSourceName(String name) {
        this.dataSourceName = name;
        context.getSharedPreferences("health", 0).edit()
                .putString(prefKey, name).apply();
    }

    private boolean isPullFlagSet() {
        // 1 means a web pull has stored data; any other value counts as not pulled.
        return context.getSharedPreferences("health", 0).getInt("pull", 0) == 1;
    }

    private void savePullFlag(boolean pull) {
        context.getSharedPreferences("health", 0)
                .edit().putInt("pull", pull ? 1 : 0).apply();
    }

    public static class DataChangeNotifier extends Observable {
        /**
         * Makes Observable's protected setChanged callable from notifyDataObservers.
         */
        public void markChanged() {
            setChanged();
        }
    }

    public static class PendingRequest {
        String name;
        String command;
        Messenger replyTo;

        PendingRequest(String name, String command, Messenger replyTo) {
            this.name = name;
            this.command = command;
            this.replyTo = replyTo;
        }

        @Override
        public boolean equals(Object o) {
            // Delegates to Object.equals, so two requests are equal only when they are the same
            // object.
            return super.equals(o);
        }
    }

    public synchronized void clearPendingRequests() {
        // Requests dropped here get no reply.
        pendingRequests.clear();
    }

    static class StepExerciseEntry {
        /**
         * -1 marks a value not yet seen in saveDataSetPoints.
         */
        int steps;
        int exercise;

        private StepExerciseEntry() {}
    }

    static class DistanceCalorieEntry {
        int distance;
        int calorie;

        private DistanceCalorieEntry() {}
    }

    /**
     * MainActivity's sync on resume: init, then the full pull.
     */
    public static void sync(Context context) {
        getInstance().init(context);
        startFullPull(context);
    }

    public static void startFullPull(Context context) {
        // Sends the full-pull command to DataSyncService and starts the wear sync through the
        // bridge; no state of the singleton is touched.
        DataSyncService.startCommand(context, "cmd_pull_full_from_wear");
        CompanionBridge.getInstance().startWearSync(context);
    }
}
