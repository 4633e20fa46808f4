/*
 * Walks the user through installing the wear app package and then switching the connected watch
 * into that mode. onResume checks which packages from getAwPackages are missing and points the
 * button either at a DownloadManager batch or at a restart dialog. The restart path runs in a
 * fixed order: enableAw turns compat mode on, a handler waits five seconds, sendRebootWearMessage
 * sends the restart message, and RebootingCheckTask polls until the watch reconnects, then opens
 * AwSuccessActivity. Progress views, mDownloading and the package list are matched by index, and
 * the progress dialog is shared through mDialog.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.view.CircleProgressView;
import com.torsazo.watch.TransmitionClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.DataApi;
import companion.misc.NetworkUtils2;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;

public class AwDownloadActivity extends BaseTabActivity {
    /**
     * Preferences file and key that hold the DownloadManager ids of the most recent download
     * batch, stored as decimal strings.
     */
    public static final String SHARED_PREF = "torsazo_aw_download";
    public static final String DOWNLOAD_KEY = "download_key";

    /**
     * The two package names getAwPackage chooses between; which one is used depends on what is
     * installed on the phone.
     */
    public static final String INTERNATION_AW = "com.google.android.wearable.app";
    public static final String LOCAL_AW = "com.google.android.wearable.app.cn";
    /**
     * Static cache filled by the first getAwPackage call and kept for the life of the process, so
     * installs or removals after that call do not change the chosen package.
     */
    private static String awPackage;
    private static final String GMS = "com.google.android.gms";
    private static final String DOWNLOAD_URL = "https://apk-mirror.example/googleapks/";
    /**
     * Index i here, in mProgressView and in getAwPackages must refer to the same package, so all
     * three must have the same length (one entry each at present).
     */
    private static final int[] CPV_IDS = new int[] {
            R.id.cpv_aw
    };
    private RebootingCheckTask mRebootingCheckTask;
    private CircleProgressView[] mProgressView = new CircleProgressView[1];
    /**
     * Packages enqueued from this screen; a package in this set is drawn as a spinner until it is
     * found installed.
     */
    private Set<String> mDownloading = new HashSet<String>();

    private ProgressDialog mDialog;
    /**
     * Carries the delayed restart runnable from enableAw; onDestroy clears its queue so that
     * runnable cannot fire after the activity is gone.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_download);
        getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
        // Binds each progress view to the slot with the same index in CPV_IDS.
        for (int i = 0, n = CPV_IDS.length; i < n; i++) {
            mProgressView[i] = (CircleProgressView) findViewById(CPV_IDS[i]);
        }

        // Network availability is checked only once at creation, so the tip stays hidden if the
        // connection drops later.
        if (!NetworkUtils2.isNetworkAvailable(AwDownloadActivity.this)) {
            findViewById(R.id.aw_download_tips).setVisibility(View.VISIBLE);
        }

    }

    /**
     * @return The list of uninstalled apks.
     */
    private List<String> getUninstalledApks() {
        // Besides building the list, this redraws every progress view. An installed package gets a
        // filled ring and leaves mDownloading; a missing one spins if it is in mDownloading and is
        // greyed out otherwise.
        PackageManager pm = getPackageManager();
        Resources res = getResources();
        List<String> uninstalled = new ArrayList<String>();
        int n = CPV_IDS.length;
        String[] apks = getAwPackages(this);
        for (int i = 0; i < n; i++) {
            final boolean available = isAvailable(pm, apks[i]);
            if (available) {
                mProgressView[i].setColor(res.getColor(R.color.cpv_default_color));
                mProgressView[i].setIndeterminate(false);
                mProgressView[i].setFill(true);
                mDownloading.remove(apks[i]);
            } else {
                final boolean enabled = mDownloading.contains(apks[i]);
                updateProgressViewStatus(res, mProgressView[i], enabled);
                uninstalled.add(apks[i]);
            }
        }
        return uninstalled;
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, for example after the user installs the downloaded
        // APK, so the button switches to restart mode once nothing is missing.
        super.onResume();
        final List<String> uninstalled = getUninstalledApks();
        final Button button = (Button) findViewById(R.id.btn_download_google);
        if (!uninstalled.isEmpty()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recomputes on click instead of reusing the onResume list, because install
                    // state may have changed while the screen was showing.
                    final List<String> uninstalledApks = getUninstalledApks();
                    if (uninstalledApks.size() != 0) {
                        doDownloadApks(uninstalledApks, button);
                    }
                }
            });
        } else {
            // Re-enabled here because doDownloadApks disables the button after enqueuing.
            button.setEnabled(true);
            button.setText(R.string.reboot_wear);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restart is only offered while the watch link is up; otherwise the user
                    // is offered a way back home.
                    if (isConnected()) {
                        showRebootWearAlert();
                    } else {
                        showNotConnectedAlert();
                    }
                }
            });
        }
    }

    /**
     * Enqueues one download per missing package, records their ids, switches those views to
     * spinners and disables the button. It stops early, with the button still enabled, if
     * unknown-source installs are off.
     */
    private void doDownloadApks(List<String> uninstalledApks, final Button button) {
        try {
            // getInt without a default throws when the setting is absent, and the catch then lets
            // the download go ahead. Any value other than 1 shows the dialog and returns without
            // downloading; both dialog buttons only close it.
            if (Settings.Secure.getInt(getContentResolver(),
                            Settings.Secure.INSTALL_NON_MARKET_APPS) != 1) {
                final ConfirmDialog dialog = new ConfirmDialog(AwDownloadActivity.this);
                dialog.setMessage(getResources().getString(R.string.aw_wear_install_apk_tips));
                dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
                        getResources().getString(R.string.aw_disable_ok));
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                    @Override
                    public void onSubmit() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            // Setting unavailable: proceed with the download.
        }
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences sp = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        final Set<String> ids = new HashSet<String>();
        try {
            for (String apk : uninstalledApks) {
                // For LOCAL_AW this gives DOWNLOAD_URL followed by
                // com.google.android.wearable.app.cn.apk, saved under that file name in the public
                // /googleapks directory.
                final String url = DOWNLOAD_URL + apk + ".apk";
                final DownloadManager.Request request;
                request = new DownloadManager.Request(Uri.parse(url));
                request.setDestinationInExternalPublicDir("/googleapks", apk + ".apk");
                final long id = downloadManager.enqueue(request);
                // Ids are kept as strings because SharedPreferences stores only string sets.
                ids.add("" + id);
            }
            // Runs only after every request was enqueued. The preference write replaces any
            // earlier batch's ids with this batch's.
            updateDownloadingStatus(uninstalledApks);
            sp.edit().putStringSet(DOWNLOAD_KEY, ids).apply();
        } catch (Exception e) {
            Toast.makeText(AwDownloadActivity.this, R.string.aw_wear_download_failed, Toast.LENGTH_LONG)
                    .show();
        }
        // The button is disabled whether enqueuing succeeded or failed.
        button.setEnabled(false);
    }

    /**
     * Confirming returns to MainActivity and closes this screen; cancelling only closes the
     * dialog.
     */
    protected void showNotConnectedAlert() {
        final ConfirmDialog dialog = new ConfirmDialog(AwDownloadActivity.this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
        dialog.setButtons(getResources().getString(R.string.aw_wear_no_connect_cancel),
                getResources().getString(R.string.aw_wear_no_connect_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
                dialog.dismiss();
                launchHome(AwDownloadActivity.this);
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * CLEAR_TOP reuses a MainActivity already in the task and removes the activities above it, so
     * the setup screens do not stay on the back stack.
     */
    public static void launchHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Enabled draws a spinning ring in the default colour. Disabled draws a static full ring
     * (progress 100) in the disabled colour. Fill is always turned off, which is how a package
     * that is not installed is shown.
     */
    private void updateProgressViewStatus(Resources res, CircleProgressView progressView,
            boolean enabled) {
        progressView.setColor(res
                .getColor(enabled ? R.color.cpv_default_color : R.color.cpv_disable_color));
        progressView.setFill(false);
        progressView.setProgress(100.f);
        progressView.setIndeterminate(enabled);
        if (enabled) {
            progressView.startSpinning();
        }
    }

    /**
     * Replaces the whole set with this batch, then switches only the listed packages to spinners;
     * other views keep their current look.
     */
    protected void updateDownloadingStatus(List<String> downloading) {
        mDownloading.clear();
        mDownloading.addAll(downloading);

        int n = CPV_IDS.length;
        final Resources res = getResources();
        String[] apks = getAwPackages(this);
        for (int i = 0; i < n; i++) {
            if (downloading.contains(apks[i])) {
                updateProgressViewStatus(res, mProgressView[i], true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mDownloading.clear();
        // Removes a pending restart runnable, and cancel(true) interrupts the poll task's sleep so
        // its thread ends.
        mHandler.removeCallbacksAndMessages(null);
        if (mRebootingCheckTask != null) {
            mRebootingCheckTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Confirming shows the progress dialog and starts enableAw; cancelling leaves the whole
     * screen.
     */
    private void showRebootWearAlert() {
        final ConfirmDialog dialog = new ConfirmDialog(AwDownloadActivity.this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_alert_message));
        dialog.setButtons(getResources().getString(R.string.aw_wear_alert_cancel),
                getResources().getString(R.string.aw_wear_alert_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
                dialog.dismiss();
                // reboot wear
                showCheckAwProgress(R.string.aw_enableing_message);
                enableAw();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Reports whether the watch link is currently connected.
     */
    private boolean isConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    /**
     * Sets compat mode first and sends the restart five seconds later, giving the mode change time
     * to reach the watch before it restarts.
     */
    private void enableAw() {
        // The callback ignores the result, so the restart step runs on the timer whatever the
        // outcome.
        PackageUpdateService.setCompatMode(true).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
            }
        }, 4000, TimeUnit.SECONDS);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRebootWearMessage();
            }
        }, 5000);
    }

    /**
     * Closes the progress dialog from enableAw and sends the restart message with a one-byte
     * payload of 1. It then replaces any running poll task with a new one, so only one task polls
     * at a time.
     */
    private void sendRebootWearMessage() {
        dismissCheckAwProgress();
        TorsazoApiClient apiClient = TorsazoClient.getInstance(getApplicationContext());
        SettingsStore.messageApi.sendMessage(apiClient, "reboot",
                "/companion/request_restart", new byte[] {
                    1
                });
        if (mRebootingCheckTask != null) {
            mRebootingCheckTask.cancel(true);
        }
        mRebootingCheckTask = new RebootingCheckTask();
        mRebootingCheckTask.execute();
    }

    /**
     * Each call creates a new dialog and overwrites mDialog without dismissing the previous one,
     * so callers must dismiss it before calling again.
     */
    private void showCheckAwProgress(int message_id) {
        mDialog = new ProgressDialog(AwDownloadActivity.this);
        mDialog.setIndeterminate(true);
        String message = getString(message_id);
        mDialog.setMessage(message);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    private void dismissCheckAwProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Despite its name, no alert is shown: it opens AwSuccessActivity and closes this screen.
     */
    private void showLaunchAwAlert() {
        startActivity(new Intent(this, AwSuccessActivity.class));
        finish();
    }

    /**
     * Shows the restarting dialog, then waits in the background for the watch to reconnect; true
     * means it reconnected, false means the task was interrupted.
     */
    class RebootingCheckTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mTaskDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCheckAwProgress(R.string.aw_rebooting_message);
            // Keeps its own reference because mDialog may later point to a different dialog, and
            // onCancelled must close this task's one.
            mTaskDialog = mDialog;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skips UI work if the activity was destroyed while the task was sleeping.
            if (!isDestroyed()) {
                dismissCheckAwProgress();
                if (result) {
                    showLaunchAwAlert();
                    OldTracker.getInstance().trackClick("success_open_aw_mode");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!isDestroyed() && mTaskDialog != null && mTaskDialog.isShowing()) {
                mTaskDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                while (true) {
                    // The first check comes only after 15 seconds. The loop ends only on
                    // reconnection or on an interrupt from cancel(true), which returns false.
                    Thread.sleep(15000);
                    if (isConnected()) {
                        return true;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so this is
     * a plain installed check.
     */
    public static boolean isAvailable(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Example: with both app packages installed, the first branch fails because LOCAL_AW is
     * present, so LOCAL_AW is chosen. The international package is used only when it and GMS are
     * installed and LOCAL_AW is not. With neither installed, the name comes from a string
     * resource.
     */
    public static String getAwPackage(Context context) {
        PackageManager packageManage = context.getPackageManager();
        if (awPackage == null) {
            if (isAvailable(packageManage, INTERNATION_AW)
                    && isAvailable(packageManage, GMS)
                    && (!isAvailable(packageManage, LOCAL_AW))) {
                awPackage = INTERNATION_AW;
            } else if (isAvailable(packageManage, LOCAL_AW)) {
                awPackage = LOCAL_AW;
            } else {
                awPackage = context.getResources().getString(R.string.aw_package_name);
            }
        }
        return awPackage;
    }

    /**
     * Wraps the single chosen package so it lines up index for index with CPV_IDS.
     */
    public static String[] getAwPackages(Context context) {
        return new String[]{getAwPackage(context)};
    }

}
