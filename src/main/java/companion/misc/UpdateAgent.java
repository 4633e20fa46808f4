/*
 * Checks a remote endpoint for a newer build of this app, downloads it with the system
 * DownloadManager and starts the package installer once the file's MD5 matches. fetchUpdate does
 * the HTTP work on a worker thread and posts a numeric status to the main thread. There, a daily
 * check queues an update popup, while a manual check notifies the listener. downloadApk stores the
 * response in updateInfo and registers a completion receiver, which renames the .tmp file to
 * <md5>.apk and calls installApk; installApk reads updateInfo again. The check time and the
 * per-version prompt flags are kept in the "update_info" preferences.
 */
package companion.misc;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.UpdateResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * ota agent, check update, and do update.
 */
public class UpdateAgent {

    private final static String TAG = "AppUpdateAgent";

    /**
     * The application context, so that the static singleton does not hold on to an activity.
     */
    private final Context context;

    @SuppressLint("StaticFieldLeak")
    private static UpdateAgent instance;

    /**
     * True from a successful enqueue until the completion broadcast with the matching id arrives.
     * It blocks a second download and keeps fetch results from replacing updateInfo.
     */
    private boolean downloading;
    /**
     * The id from enqueue, compared with the id in each completion broadcast.
     */
    private long downloadId;

    private UpdateListener listener;
    /**
     * Set by a fetch or by downloadApk; installApk and the completion handler install the APK
     * named by its md5.
     */
    private UpdateResponse updateInfo;

    private BroadcastReceiver downloadReceiver;

    private UpdateAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized UpdateAgent getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateAgent(context);
        }
        return instance;
    }

    /**
     * Only manual checks (checkUpdate) reach the listener; daily checks never call it.
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void checkUpdateDaily() {
        if (AppInfo.isOverseas(context) && AppInfo.getVersionType(context) != 2) {
            return;
        }
        // Defaults to 0, so the first daily check after install always fetches.
        long lastCheckTime = getLastCheckTime();
        long now = System.currentTimeMillis();
        long timeDiff = now - lastCheckTime;

        // 24*60*60*1000 = 86,400,000 ms; a check 25 hours after the last one fetches, and one 23
        // hours after does not.
        if (timeDiff > 24 * 60 * 60 * 1000) { // check once a day
            // Saved before fetching, so a failed fetch still waits a full day before the next
            // daily try.
            saveLastCheckTime(now);
            this.fetchUpdate(true);
        }
    }

    public void checkUpdate() {
        this.fetchUpdate(false);
    }

    public void fetchUpdate(final boolean daily) {
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                UpdateResponse info = null;
                if (!NetworkUtils2.isNetworkAvailable(context)) {
                    // Status 4 means there is no network; the request is skipped, info stays null
                    // and the status is still posted.
                    status = 4;
                } else {
                    String channel = AppInfo.getUmengChannel();
                    // Overseas builds always query "alpha"; elsewhere "main" is sent as "android"
                    // and any other channel as it is.
                    if (AppInfo.isOverseas(context)) {
                        channel = "alpha";
                    } else {
                        if ("main".equals(channel)) {
                            channel = "android";
                        }
                    }
                    HttpURLConnection urlConnection = null;
                    StringBuilder result = new StringBuilder();
                    BufferedReader in = null;
                    try {
                        int curVersionCode = getVersionCode();
                        String versionType = AppInfo.isOverseas(context)
                                ? "mercury_oversea_companion" : "mecury_companion";
                        // Locale.US keeps %d in ASCII digits; the query carries the app name,
                        // channel, device id and current version code.
                        String url = String.format(Locale.US,
                                "https://update-server.example/api/latest.json"
                                        + "?app=%s&channel=%s&uid=%s&curversion=%d",
                                versionType,
                                channel,
                                DeviceIdProvider.getDeviceId(context),
                                curVersionCode);
                        urlConnection = (HttpURLConnection) (new URL(url).openConnection());
                        // A connect or read that takes longer than 10 s throws
                        // SocketTimeoutException, an IOException, which gives status 3.
                        urlConnection.setConnectTimeout(10 * 1000);
                        urlConnection.setReadTimeout(10 * 1000);

                        in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            // readLine drops the line breaks, which does not matter for JSON.
                            result.append(line);
                        }

                        info = JSON.parseObject(result.toString(), UpdateResponse.class);
                        Logger3.debug(TAG, "update response: " + result + ", current number: " + curVersionCode);
                        // For example, with a current code of 120, a response with number 121 and
                        // a url goes on to the checks below, and a number of 120 gives status 1.
                        if (info == null || TextUtils.isEmpty(info.url) || curVersionCode >= info.number) {
                            status = 1; // No newer version
                        } else {
                            // The checks run in this order: download service, an existing verified
                            // APK, a queued download, then Wi-Fi. A verified file therefore
                            // reports 6 even if a download entry also exists.
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (downloadManager == null) {
                                status = 7; // Download service not available
                            } else if (verifyApk(info.md5)) {
                                status = 6; // Apk already exist
                            } else if (isDownloadQueued(downloadManager, info)) {
                                status = 5; // Apk downloading
                            } else if (NetworkUtils2.isWifiConnected(context)) {
                                status = 0; // Ready to download
                            } else {
                                status = 2; // No wifi connection
                            }
                        }
                    } catch (IOException e) {
                        Logger3.error(TAG, "Error request network - " + e.getMessage());
                        // Status 3 covers all network and read failures.
                        status = 3;
                    } catch (JSONException e) {
                        Logger3.error(TAG, "Error parse json - " + e.getMessage());
                        // Malformed JSON is reported like "no newer version".
                        status = 1;
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                final int finalStatus = status;
                final UpdateResponse finalInfo = info;
                // Posted to the main looper, so that the listener, PopUpMananger and the field
                // writes all run on the main thread, as the download receiver does.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // While a download runs, updateInfo keeps the update being downloaded, so
                        // the completion handler installs that file.
                        if (!downloading && finalInfo != null) {
                            updateInfo = finalInfo;
                        }
                        Logger3.debug(TAG, "update status = " + finalStatus);
                        if (daily) { // check daily
                            // Statuses 0, 6 and 2 are set only when info was parsed with a url, so
                            // finalInfo is non-null here.
                            if (finalStatus == 0 || finalStatus == 6 || finalStatus == 2) {
                                // shouldPrompt defaults to true; after setShouldPrompt(number,
                                // false), that version no longer raises the popup.
                                if (shouldPrompt(finalInfo.number)) {
                                    PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                                }
                            }
                        } else if (listener != null) {
                            listener.onUpdateStatus(finalStatus, finalInfo);
                        }
                    }
                });
            }
        }.start();
    }

    public void showUpdateActivity(int status, UpdateResponse updateResponse) {
        Intent intent = new Intent(context, PushAdActivity.class);
        // NEW_TASK is needed because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 2);
        intent.putExtra("status", status);
        intent.putExtra("update_info", updateResponse);
        context.startActivity(intent);
    }

    public void downloadApk(UpdateResponse update) {
        // Only one download runs at a time, until the completion broadcast clears the flag.
        if (downloading) {
            Logger3.debug(TAG, "Already have a downloading task.");
            return;
        }
        deleteOldApk();
        // The completion handler renames and installs the update held in the field.
        updateInfo = update;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url));
        request.setTitle(context.getResources().getString(R.string.app_name) + "-" + update.version);
        // The .tmp name keeps verifyApk and installApk, which look for <md5>.apk, from seeing a
        // partial file.
        request.setDestinationInExternalPublicDir("Download/.companion/apk", update.md5 + ".tmp");
        // The md5 is stored as the description so that isDownloadQueued can find this download
        // later.
        request.setDescription(update.md5);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.addRequestHeader("Accept-Encoding", "gzip");
        downloadId = downloadManager.enqueue(request);
        // The receiver is registered and the flag set only when enqueue returns a positive id.
        if (downloadId > 0) {
            downloading = true;
            registerDownloadReceiver();
        }
    }

    private void deleteOldApk() {
        File file = Environment.getExternalStoragePublicDirectory("Download/.companion/apk");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    public void installApk() {
        // Needs updateInfo with an md5, set by a fetch or by downloadApk.
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.md5)) {
            Logger3.warn(TAG, "Update response is null.");
            return;
        }
        File apkFile = getApkFile(updateInfo.md5);
        if (!apkFile.exists()) {
            Logger3.warn(TAG, "Apk not exists, install fail.");
            return;
        }
        try {
            String md5 = Md5Utils.getFileMd5(apkFile);
            // The file is hashed again, so an incomplete or altered APK is never handed to the
            // installer.
            if (updateInfo.md5.equals(md5)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Logger3.warn(TAG, "Md5 checksum not the same, install failure.");
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger3.error(TAG, "error when caculate md5 checksum");
        }
    }

    /**
     * Returns false for an empty md5, a missing file or a hash error; it returns true only when
     * <md5>.apk exists and hashes to md5, which gives status 6.
     */
    private boolean verifyApk(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        File file = getApkFile(md5);
        if (file.exists()) {
            try {
                return Md5Utils.getFileMd5(file).equals(md5);
            } catch (NoSuchAlgorithmException | IOException e) {
                Logger3.warn(TAG, "Error when caculate md5 checksum, " + e.getMessage());
            }
        }
        return false;
    }

    private boolean isDownloadQueued(DownloadManager downloadManager, UpdateResponse updateInfo) {
        DownloadManager.Query query = new DownloadManager.Query();
        // The query has no filter, so every entry the download manager lists is scanned, whatever
        // its status.
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            boolean result = false;
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION);
                String md5 = cursor.getString(index);
                // The description holds the md5 because downloadApk stores it there.
                if (updateInfo.md5.equals(md5)) {
                    result = true;
                    break;
                }
            }
            cursor.close();
            return result;
        }
        return false;
    }

    private String getApkDir() {
        // The directory is created on first use, so getApkFile always points into an existing
        // folder.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/.companion/apk");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private File getApkFile(String md5) {
        // For example, md5 "abc" gives <external storage>/Download/.companion/apk/abc.apk.
        return new File(getApkDir(), md5 + ".apk");
    }

    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            // The receiver is created only when none is kept; unregisterDownloadReceiver clears
            // it, so each download gets a fresh one.
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger3.debug(TAG, "DownloadComplete");
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Completion broadcasts for other downloads are ignored.
                    if (id == downloadId) {
                        // Captured before downloading is cleared, after which a later fetch may
                        // replace updateInfo.
                        final UpdateResponse update = updateInfo;
                        downloading = false;
                        // Unregistered on the first matching broadcast, so it handles one
                        // completion only.
                        unregisterDownloadReceiver();
                        // The cursor query and the file rename run off the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                DownloadManager downloadManager = (DownloadManager) UpdateAgent.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(id);
                                Cursor cursor = downloadManager.query(query);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                                        int downloadStatus = cursor.getInt(columnIndex);
                                        // Only a successful download is renamed and installed; any
                                        // other outcome is just removed below.
                                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                            int localUriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME);
                                            String localUri = cursor.getString(localUriIndex);
                                            File tempApk = new File(localUri);
                                            // The rename result is not checked; if the rename
                                            // fails, installApk finds no file and logs a warning.
                                            tempApk.renameTo(getApkFile(update.md5));
                                            // installApk reads the updateInfo field, not the local
                                            // update captured above.
                                            installApk();
                                        }
                                    }
                                    cursor.close();
                                }
                                // Runs whatever the status, so isDownloadQueued no longer finds
                                // this md5.
                                downloadManager.remove(id); // clean the download
                            }
                        }.start();
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on each call; the receiver object is reused if one is still kept.
        context.registerReceiver(downloadReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    private int getVersionCode() {
        // Falls back to 1 if the app's own package cannot be looked up.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode  = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger3.debug(TAG, "Error when get version code.", e);
        }
        return versionCode;
    }

    private void saveLastCheckTime(long checkTime) {
        context.getSharedPreferences("update_info", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_check_time", checkTime)
                .apply();
    }

    private long getLastCheckTime() {
        return context.getSharedPreferences("update_info", Context.MODE_PRIVATE)
                .getLong("last_check_time", 0);
    }

    /**
     * The key is the version number as a string, e.g. 121 becomes "121", stored in the same file
     * as "last_check_time".
     */
    public void setShouldPrompt(int versionNumber, boolean shouldPrompt) {
        context.getSharedPreferences("update_info", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(String.valueOf(versionNumber), shouldPrompt)
                .apply();
    }

    /**
     * Defaults to true, so a version never answered still prompts.
     */
    public boolean shouldPrompt(int versionNumber) {
        return context.getSharedPreferences("update_info", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(versionNumber), true);
    }
}
