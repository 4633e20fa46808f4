/*
 * Checks for app updates through an update agent, and fetches a JSON descriptor of the latest
 * update package, relays it to the watch, downloads the package with the system DownloadManager,
 * checks its MD5 and then either opens the APK installer or pushes a zip to the watch as a data
 * asset. The class is a singleton, and init(context) must run before startUpdate or downloadRom,
 * because both use context, prefs and downloadManager. Data flows from startUpdate to
 * DownloadTask, which fetches the descriptor in the background, then to parseUpdateInfo, then to
 * the main-thread handler, then to reportUpdateInfo. After that, downloadRom polls the download
 * once a second until DownloadCompleteReceiver verifies and installs the result. Download
 * progress, pause, failure and success go to the watch as JSON on one message path, and the
 * integer state field records the current download phase.
 */
package com.torsazo.companion.ota;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.watch.TransmitionClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import companion.misc.DataApi;
import companion.misc.SettingsStore;
import companion.misc.AnalyticsReporter;
import companion.misc.LogManager2;
import companion.misc.UpdateAgent;
import companion.misc.UpdateListener;
import companion.misc.Md5Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the fields of the last parsed descriptor and the current download, so
 * a later downloadRom call relies on an earlier startUpdate having filled md5, serverApp,
 * serverChannel, version and description.
 */
public class OtaUpdateManager {
    private final static String TAG = "OtaUpdateManager";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static OtaUpdateManager instance;
    /**
     * Set only while a download is awaited. unregisterDownloadReceiver nulls it, and the
     * completion path acts only when it is non-null.
     */
    private DownloadCompleteReceiver receiver;
    private DownloadManager downloadManager;
    private SharedPreferences prefs;
    private Context context;

    /**
     * Id of the DownloadManager job being tracked. A value of 0 means no job, and reportFailure
     * and the receiver both reset it to 0 when they finish.
     */
    private long downloadId;
    /**
     * serverApp, serverChannel, md5, description and downloadUrl all come from parseUpdateInfo.
     * The first two, together with version, build the downloaded file's name, and md5 is compared
     * with the finished file.
     */
    private String serverApp;
    private String serverChannel;
    private String md5;
    private String description;
    private String downloadUrl;

    /**
     * Build number read from the descriptor's "number" key.
     */
    private int number;
    private int updateMode;

    private String version;
    private String channel;
    private String appName;
    private String updateUrl;
    /**
     * Decides in reportUpdateInfo whether a parsed descriptor goes to the watch. Only WEAR sends
     * it.
     */
    private UPDATE_TYPE updateType = UPDATE_TYPE.PHONE;
    /**
     * Download phase codes set in this class: 0 for a new watch update or after the data item is
     * put, 2 running, 3 pending, 4 completion handled, 5 failed and 6 paused.
     */
    private int state = 0;

    private OtaUpdateManager() {
    }

    public static OtaUpdateManager getInstance() {
        if (instance == null) {
            instance = new OtaUpdateManager();
        }
        return instance;
    }

    /**
     * Each field is filled only once, so later calls with another context keep the first values
     * and do nothing else.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "otaupdatemanager_sh", Context.MODE_PRIVATE);
        }
    }

    public enum UPDATE_TYPE {
        PHONE, WEAR;
    }

    /**
     * Runs on the main looper so that toasts and reports run on the UI thread whichever thread
     * posts. It ignores every message until init has set context. Message 10 carries descriptor
     * text, 11 carries a parse error, 12 and 13 are debug failure toasts, and 14 triggers the next
     * download poll.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case 10:
                    String data = (String) msg.obj;
                    reportUpdateInfo(data);
                    break;

                case 11:
                    if (LogManager2.isDebugEnabled()) {
                        String error = (String) msg.obj;
                        Toast.makeText(context, "下载失败：" + error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Case 12 falls into case 13, so a debug build shows both failure toasts for
                // message 12.
                case 12:
                    if (LogManager2.isDebugEnabled()) {
                        Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                    }
                    // falls through
                case 13:
                    if (LogManager2.isDebugEnabled()) {
                        Toast.makeText(context, "安装新版本失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 14:
                    queryDownloadStatus();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Registered by downloadRom just before a job is enqueued. It handles only the broadcast whose
     * id matches downloadId, verifies the file and installs it.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogManager2.isDebugEnabled()) {
                Log.d(TAG, intent.toString());
            }
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downalodId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts for any other download, including jobs from other apps,
                // are ignored here.
                if (OtaUpdateManager.this.downloadId == downalodId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downalodId);
                    Cursor cursor = downloadManager.query(query);
                    String filePath = null;
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(cursor
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    cursor.close();

                    // A null receiver means the download was already handled or abandoned. In that
                    // case nothing is verified or installed, and only the id is cleared.
                    if (receiver != null) {
                        if (!TextUtils.isEmpty(filePath)) {
                            try {
                                File file = new File(filePath);
                                String md5Value = Md5Utils.getFileMd5(file);

                                // If md5 was never set, equals returns false and the file is
                                // reported as failed rather than installed.
                                if (md5Value.equals(md5)) {
                                    // Success is reported before the install starts, so the watch
                                    // hears of success even if installPackage does nothing for an
                                    // unknown file suffix.
                                    reportSuccess();
                                    installPackage(new File(filePath));
                                } else {
                                    reportFailure("文件内容出错");
                                }
                            } catch (Exception e) {
                                reportFailure(e.getMessage());
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            reportFailure("文件不存在");
                        }
                        // This stops listening and cancels any pending poll so that the one-second
                        // loop in queryDownloadStatus ends. If reportFailure has already
                        // unregistered the receiver, this call does nothing.
                        unregisterDownloadReceiver();
                        handler.removeMessages(14);
                        setState(4);
                    }
                    // Cleared even on success, so a later reportFailure will not remove the
                    // finished file from DownloadManager.
                    downloadId = 0;

                    Log.d(TAG, "change to state STATE_DOWNLOADED");
                }
            }

        }
    }


    private void setState(int state) {
        this.state = state;
    }

    /**
     * Can be called when nothing is registered. It nulls the field so that repeat calls do not
     * unregister twice.
     */
    private void unregisterDownloadReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Starts a non-user check. It uses the same path as the two overloads below.
     */
    public void checkUpdate(final Handler handler) {
        checkUpdateInternal(handler, false);
    }

    public void checkUpdate(final Handler handler, final boolean fromUser) {
        checkUpdateInternal(handler, fromUser);
    }

    public void checkForUpdate(final Handler handler, final boolean fromUser) {
        checkUpdateInternal(handler, fromUser);
    }

    /**
     * Sets a listener on the shared update agent that removes itself after its first callback, so
     * each check gets one answer. The caller's handler receives message 1025 before any status is
     * handled. Statuses 0, 6 and 2 open the update screen for a user request or queue an update
     * pop-up when shouldPrompt allows it. Status 2 first shows a Wi-Fi warning, 1 reports that the
     * app is up to date, and 7 reports a timeout. Any other status only clears the listener.
     */
    public void checkUpdateInternal(final Handler handler, final boolean fromUser) {
        final UpdateAgent updateAgent =
                UpdateAgent.getInstance(CompanionApplication.getInstance());
        updateAgent.setListener(new UpdateListener() {
            @Override
            public void onUpdateStatus(int updateStatus, UpdateResponse updateInfo) {
                if (handler != null) {
                    handler.sendEmptyMessage(1025);
                }
                switch (updateStatus) {
                    case 0:
                    case 6:
                        if (fromUser) {
                            updateAgent.showUpdateActivity(updateStatus, updateInfo);
                        } else {
                            if (UpdateAgent.getInstance(context).shouldPrompt(updateInfo.number)) {
                                PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                            }
                        }
                        break;

                    case 2:
                        Toast.makeText(context, R.string.update_none_wifi_warning, Toast.LENGTH_SHORT)
                                .show();
                        if (fromUser) {
                            updateAgent.showUpdateActivity(updateStatus, updateInfo);
                        } else {
                            if (UpdateAgent.getInstance(context).shouldPrompt(updateInfo.number)) {
                                PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                            }
                        }
                        break;
                    case 1:
                        Toast.makeText(context, R.string.already_update_to_date, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 7:
                        Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
                        break;
                }
                // Clearing the listener here keeps a later check from reusing the callbacks of
                // this request.
                updateAgent.setListener(null);
            }
        });
        updateAgent.checkUpdate();
    }


    /**
     * Reads the build channel from manifest metadata and falls back to "main" when the package
     * lookup throws. It then builds the descriptor URL from the app name and channel, so channel
     * "main" gives query parameters app=ticwear&channel=main. A WEAR update resets state to 0
     * before fetching.
     */
    public void startUpdate(int updateMode, UPDATE_TYPE type) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai == null) {
            channel = "main";
        } else {
            channel = ai.metaData.getString("UMENG_CHANNEL");
        }
        if (type == UPDATE_TYPE.WEAR) {
            setState(0);
        }
        this.updateType = type;
        this.updateMode = updateMode;
        appName = "ticwear";
        updateUrl =
                "https://ota.vendor.example/api/latest.json?app=" + appName + "&channel=" + channel;
        fetchUpdateInfo();
    }


    private void fetchUpdateInfo() {
        new DownloadTask().execute(updateUrl);
    }


    /**
     * Fetches the descriptor with httpGet on a background thread and parses it in onPostExecute on
     * the main thread. That way parseUpdateInfo and its handler messages never run during network
     * I/O.
     */
    class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return fetchUpdateContent(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);

        }

        protected String fetchUpdateContent(String[] params) {
            String url = params[0];
            return httpGet(url);
        }

        /**
         * The result can be null when the request failed. parseUpdateInfo returns at once in that
         * case, so no message reaches the handler.
         */
        protected void handleResult(String result) {
            if (LogManager2.isDebugEnabled()) {
                Log.d(TAG, "result:" + result);
            }
            parseUpdateInfo(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Every key is required. getString and getInt throw JSONException when a key is missing, so
     * fields assigned before the missing key keep their new values and later ones keep the
     * previous descriptor's values. On success the raw text is posted as message 10. On failure
     * the error goes to analytics and its text is posted as message 11.
     */
    private void parseUpdateInfo(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(data);

            serverApp = obj.getString("app");
            serverChannel = obj.getString("channel");
            md5 = obj.getString("md5");
            version = obj.getString("version");
            number = obj.getInt("number");
            description = obj.getString("description");
            downloadUrl = obj.getString("url");

            Message msg = handler.obtainMessage(10);
            msg.obj = data;
            msg.sendToTarget();
        } catch (JSONException e) {
            AnalyticsReporter.reportError(context, e, "json:" + data);
            Log.d(TAG, e.getMessage(), e);
            Message msg = new Message();
            msg.what = 11;
            msg.obj = e.toString();
            handler.sendMessage(msg);
        }
    }

    /**
     * Only a WEAR update sends anything. When state is 2 or 7 the descriptor goes on the result
     * path, and otherwise on the plain path. A PHONE update does nothing with the data, and a null
     * string only shows a debug toast.
     */
    private void reportUpdateInfo(String data) {
        if (data != null) {
            if (updateType != UPDATE_TYPE.PHONE) {
                if (updateType == UPDATE_TYPE.WEAR) {
                    if (state == 2 || state == 7) {
                        TransmitionClient.getInstance().sendMessage(
                                "/ota/ota_update_rep_result", data);
                    } else {
                        TransmitionClient.getInstance().sendMessage(
                                "/ota/ota_update_rep", data);
                    }
                    if (LogManager2.isDebugEnabled()) {
                        Log.d(TAG, "/ota/ota_update_rep_result" + " ,mSate :" + state);
                    }
                }
            }
        } else {
            if (LogManager2.isDebugEnabled()) {
                Toast.makeText(context, "获取服务器升级信息失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing unless url is non-empty and the download directory exists or can be made. Prefs
     * store the last url under one fixed key and its job id under a key equal to the url. If the
     * same url was already downloaded and the file still exists and matches md5, that file is
     * installed again without downloading.
     */
    public void downloadRom(String url) {
        boolean downloadPathExsit = checkDownloadDir();

        if (!TextUtils.isEmpty(url) && downloadPathExsit) {
            boolean downloadFlag = false;
            String downloadTaskUrl = prefs.getString("otaupdatemanager_url", "");

            if (!TextUtils.isEmpty(downloadTaskUrl) && url.equals(downloadTaskUrl)) {
                // Returns 0 when no id was stored. A query with id 0 matches no row, so status
                // stays 0 and a new download starts.
                downloadId = prefs.getLong(url, 0);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);

                if (cursor != null) {
                    int status = 0;
                    String filePath = null;
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        status = cursor.getInt(statusIndex);

                        int fileUriIndex =
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        filePath = cursor.getString(fileUriIndex);
                    }
                    cursor.close();

                    if (status == DownloadManager.STATUS_SUCCESSFUL && !TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        boolean md5Match = false;
                        try {
                            // A null md5, or any error while hashing, counts as a mismatch, so the
                            // package is downloaded again.
                            md5Match = md5 != null && md5.equals(Md5Utils.getFileMd5(file));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        if (file.exists() && md5Match) {
                            if (LogManager2.isDebugEnabled()) {
                                Toast.makeText(context, "使用本地rom更新包", Toast.LENGTH_LONG).show();
                                Log.d(TAG, "使用本地rom更新包");
                            }
                            installPackage(file);
                            downloadFlag = true;
                        }
                    }
                }

            }

            if (!downloadFlag) {
                // The old receiver is dropped first so that two receivers are never registered at
                // once.
                unregisterDownloadReceiver();
                receiver = new DownloadCompleteReceiver();
                context.registerReceiver(receiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                if (LogManager2.isDebugEnabled()) {
                    Toast.makeText(context, "下载rom更新包", Toast.LENGTH_SHORT).show();
                }
                // If the system download provider is disabled in any of these three ways,
                // enqueueing would fail. Instead the user is sent to its settings page, and the
                // failure is reported so the watch and prefs are reset.
                String downloadManagerPackage = "com.android.providers.downloads";
                int downloadManagerState = context.getPackageManager()
                        .getApplicationEnabledSetting(downloadManagerPackage);
                if (downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                        downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                        downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    Toast.makeText(context, R.string.ota_need_enable_downloadmanager, Toast.LENGTH_LONG).show();
                    reportFailure("系统权限未开启");
                    openAppSettings();
                } else {
                    try {
                        // The name is built from the descriptor, for example app "w", channel
                        // "main" and version "1.2" give "w_main_1.2.zip". The .zip suffix makes
                        // installPackage send the finished file to the watch.
                        String downloadName = serverApp
                                + "_" + serverChannel
                                + "_" + version + ".zip";

                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setDestinationInExternalPublicDir(
                                "companion/download", downloadName);
                        request.setTitle(downloadName);
                        request.setDescription(description);
                        request.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Limits the job to Wi-Fi. On other networks it pauses, and
                        // queryDownloadStatus reports PAUSED_QUEUED_FOR_WIFI.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        request.setMimeType("application/com.torsazo.companion.ota.download.file");
                        request.setVisibleInDownloadsUi(true);
                        request.addRequestHeader("Accept-Encoding", "gzip");
                        downloadId = downloadManager.enqueue(request);

                        // Saving the url and its id lets a later call with the same url reuse this
                        // job's finished file.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("otaupdatemanager_url", url);
                        editor.putLong(url, downloadId);
                        editor.apply();

                        // The first poll runs at once and reschedules itself every second while
                        // the job is pending, running or paused.
                        queryDownloadStatus();
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.ota_need_enable_downloadmanager, Toast.LENGTH_LONG).show();
                        reportFailure("系统权限未开启");
                        openAppSettings();
                    }
                }
            }
        }
    }

    /**
     * Tries the app details page of the download provider first. If no activity handles that
     * intent, it opens the general app list.
     */
    private void openAppSettings() {
        // Open the specific App Info page:
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Reads the tracked job's row and reports its phase to the watch. It cancels any queued poll
     * and schedules another after 1000 ms only while the job is pending, running or paused. If the
     * row is missing, status stays STATUS_FAILED and polling stops without a report. The returned
     * status is not used by the callers shown.
     */
    private int queryDownloadStatus() {
        int status = DownloadManager.STATUS_FAILED;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            long totalBytes = -1;
            long downloadedBytes = 0;
            String tempStatus = null;

            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                status = cursor.getInt(statusIndex);

                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);

                int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                totalBytes = cursor.getLong(totalBytesIndex);

                int downloadedBytesIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                downloadedBytes = cursor.getLong(downloadedBytesIndex);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(TAG, "change to state STATE_DOWNLOADED");
                        reportSuccess();
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        // An unlisted pause reason leaves the label empty, but the pause is still
                        // reported.
                        tempStatus = "";
                        switch (reason) {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                tempStatus = "PAUSED_QUEUED_FOR_WIFI";
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                tempStatus = "PAUSED_WAITING_FOR_NETWORK";
                                break;
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                tempStatus = "PAUSED_WAITING_TO_RETRY";
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                tempStatus = "PAUSED_UNKNOWN";
                                break;
                        }
                        setState(6);
                        reportPause(tempStatus);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // An unlisted error reason leaves the label empty, and reportFailure still
                        // removes the job and clears prefs.
                        tempStatus = "";
                        switch (reason) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                tempStatus = "ERROR_CANNOT_RESUME";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                tempStatus = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                tempStatus = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                tempStatus = "ERROR_FILE_ERROR";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                tempStatus = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                tempStatus = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                tempStatus = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                tempStatus = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            case DownloadManager.ERROR_UNKNOWN:
                                tempStatus = "ERROR_UNKNOWN";
                                break;
                        }
                        setState(5);
                        reportFailure(tempStatus);
                        break;
                    case DownloadManager.STATUS_PENDING:
                        tempStatus = "PENDING";
                        setState(3);
                        if (LogManager2.isDebugEnabled()) {
                            Toast.makeText(context, tempStatus, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        setState(2);
                        reportProgress(downloadedBytes, totalBytes);
                        break;
                    default:
                        break;
                }
            }
            cursor.close();
            // Removing before posting keeps exactly one poll chain, even when the handler's
            // message 14 and downloadRom both call this method.
            handler.removeMessages(14);

            if (status == DownloadManager.STATUS_RUNNING ||
                    status == DownloadManager.STATUS_PENDING ||
                    status == DownloadManager.STATUS_PAUSED) {
                Message msg = handler.obtainMessage();
                msg.what = 14;
                handler.sendMessageDelayed(msg, 1000);
            }

        }
        return status;

    }

    /**
     * Sends progress only when both byte counts are positive, and DownloadManager reports -1 for
     * the total while the size is unknown. Because the multiply happens first in long arithmetic,
     * 3,500,000 of 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35, not 0.
     */
    private void reportProgress(long downloadedBytes, long totalBytes) {
        if (LogManager2.isDebugEnabled()) {
            Toast.makeText(context, "RUNNING", Toast.LENGTH_LONG).show();
        }
        if (downloadedBytes > 0 && totalBytes > 0) {
            int progress = (int) (downloadedBytes * 100 / totalBytes);

            JSONObject obj = new JSONObject();
            try {
                obj.put("type", "running");
                obj.put("isFinished", false);
                obj.put("progress", progress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TransmitionClient.getInstance().sendMessage(
                    "/ota/ota_download_rep", obj.toString());


        }
    }

    /**
     * Tells the watch the download is paused. The reason label appears only in the debug toast.
     */
    private void reportPause(String tempStatus) {
        if (LogManager2.isDebugEnabled()) {
            Toast.makeText(context, "PAUSED: " + tempStatus, Toast.LENGTH_LONG).show();
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "pause");
            obj.put("downloadPause", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage("/ota/ota_download_rep",
                obj.toString());
    }

    /**
     * Always tells the watch the download failed. If a job is tracked, it removes the job from
     * DownloadManager, resets the id and clears every pref, so the next downloadRom call cannot
     * reuse the removed job's url and id.
     */
    private void reportFailure(String tempStatus) {
        if (LogManager2.isDebugEnabled()) {
            Toast.makeText(context, "FAILED: "
                    + tempStatus, Toast.LENGTH_LONG).show();
        }
        unregisterDownloadReceiver();
        if (downloadId != 0) {
            try {
                downloadManager.remove(downloadId);
            } catch (Exception ex) {
                if (LogManager2.isDebugEnabled()) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            downloadId = 0;
            // because download task failed for remove it
            prefs.edit().clear().apply();
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "failed");
            obj.put("downloadFailed", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage("/ota/ota_download_rep",
                obj.toString());
    }

    /**
     * Sends only a success type. The watch gets no file path or checksum with it.
     */
    private void reportSuccess() {
        if (LogManager2.isDebugEnabled()) {
            Toast.makeText(context, "SUCCESSFUL",
                    Toast.LENGTH_LONG).show();
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage("/ota/ota_download_rep",
                obj.toString());
    }

    /**
     * Chooses what to do by file suffix. An .apk opens the system package installer, with the
     * new-task flag because context may not be an activity. A .zip is put as an urgent data item
     * with the file as an asset. A file with any other suffix is ignored, and a null file posts
     * message 13.
     */
    protected void installPackage(File file) {
        if (file != null) {
            if (file.toString().endsWith(".apk")) {
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    intent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
            } else if (file.toString().endsWith(".zip")) {
                PutDataRequest req = PutDataRequest.create("/companion");
                req.setUrgent();
                ParcelFileDescriptor fd = null;
                try {
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    req.putAsset("ticwearupdate", Asset.createFromFd(fd));
                } catch (FileNotFoundException e) {
                }
                SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), req).setResultCallback(new ResultCallback<Result>() {
                    @Override
                    public void onResult(Result result) {
                        onDataItemResult((DataApi.DataItemResult) result);
                    }

                    // Resets state to 0 when the put completes, whatever the result's status.
                    public void onDataItemResult(DataApi.DataItemResult dataItemResult) {
                        setState(0);
                    }
                });
            }
        } else {
            Message msg = new Message();
            msg.what = 13;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true when the directory exists or is created. The second isDirectory check also
     * accepts the case where mkdirs returns false because the directory appeared in the meantime.
     * Any exception is sent to analytics and yields false.
     */
    private boolean checkDownloadDir() {
        boolean ready = false;
        try {
            File file = Environment.getExternalStoragePublicDirectory("companion/download");
            if (file.exists() && file.isDirectory()) {
                ready = true;
            } else {
                ready = file.mkdirs();
                if (!ready && file.isDirectory()) {
                    ready = true;
                }
            }
        } catch (Exception ex) {
            AnalyticsReporter.reportError(context, ex, "cann't checkOrCreateDownloadPath");
            Log.d(TAG, ex.getMessage(), ex);
            if (LogManager2.isDebugEnabled()) {
                Log.e(TAG, "checkDownloadPath exception", ex);
            }
        }
        return ready;
    }

    /**
     * Runs a blocking GET, so it must stay off the main thread, which is why DownloadTask calls
     * it. The body is read whatever the HTTP status code is. Non-empty lines are joined with no
     * separator, which keeps JSON intact. It returns null for an empty url, a null response or any
     * exception, and an exception also posts a network-error toast to the main thread.
     */
    private String httpGet(String url) {
        String result = null;
        if (!TextUtils.isEmpty(url)) {
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse;
            BufferedReader reader = null;
            try {
                httpResponse = client.execute(new HttpGet(url));
                if (httpResponse == null) {
                    return null;
                }
                if (LogManager2.isDebugEnabled()) {
                    Log.d(TAG, "http code="
                            + (httpResponse.getStatusLine() == null ? -1 : httpResponse
                            .getStatusLine().getStatusCode()));
                }
                reader = new BufferedReader(new InputStreamReader(httpResponse
                        .getEntity().getContent()));
                StringBuilder builder = new StringBuilder();
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                    if (s.length() > 0) {
                        builder.append(s);
                    }
                }
                result = builder.toString();
                httpResponse.getEntity().consumeContent();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.net_error,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result;
    }
}
