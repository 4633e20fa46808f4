/*
 * Shown once the watch is in the mode, it offers three actions: open the app, switch the mode off,
 * or read a help page. Switching off mirrors the enable path in AwDownloadActivity. compat mode is
 * set to false, a handler waits five seconds, the restart message is sent, and RebootingCheckTask
 * polls every 15 seconds until the watch reconnects. Then the screen shows a success toast, asks
 * for a fresh app list and closes. mDialog is shared between the progress helpers and the task,
 * and onDestroy stops both the handler and the task.
 */
package com.torsazo.companion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;

import java.util.concurrent.TimeUnit;

import companion.misc.AppListSyncReceiver;
import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.DataApi;
import companion.misc.DeviceUtils;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;

public class AwSuccessActivity extends BaseTabActivity implements View.OnClickListener {
    private RebootingCheckTask mRebootingCheckTask;
    private ProgressDialog mDialog;
    /**
     * Holds the delayed restart runnable posted by disableAwAndRebootWear; onDestroy empties its
     * queue.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_success);
        getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
        // All three views are routed to onClick, which tells them apart by view id.
        findViewById(R.id.open_aw).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.aw_connect_tv).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the task's sleep; a task that is already cancelled is skipped.
        if (mRebootingCheckTask != null && !mRebootingCheckTask.isCancelled()) {
            mRebootingCheckTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Same flow as in AwDownloadActivity: confirming goes back to MainActivity and closes this
     * screen, cancelling only closes the dialog.
     */
    protected void showNotConnectedAlert() {
        final ConfirmDialog dialog = new ConfirmDialog(AwSuccessActivity.this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
        dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
                getResources().getString(R.string.aw_wear_no_connect_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
                dialog.dismiss();
                AwDownloadActivity.launchHome(AwSuccessActivity.this);
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDisableAwDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(AwSuccessActivity.this);
        dialog.setMessage(getResources().getString(R.string.aw_disable_message));
        dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
                getResources().getString(R.string.aw_disable_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
                // The disable flow starts before the dialog closes, and it shows its own progress
                // dialog.
                disableAwAndRebootWear();
                dialog.dismiss();
                OldTracker.getInstance().trackClick("try_close_aw_mode");
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets compat mode off, then sends the restart after 5000 ms; the empty callback means the
     * timer alone decides when the restart is sent.
     */
    protected void disableAwAndRebootWear() {
        showCheckAwProgress(R.string.aw_disableing_message);
        PackageUpdateService.setCompatMode(false).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
            }
        }, 5000, TimeUnit.SECONDS);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRebootWearMessage();
            }
        }, 5000);
    }

    /**
     * Closes the disabling dialog, sends the one-byte restart message, and replaces any running
     * poll task so only one is active.
     */
    protected void sendRebootWearMessage() {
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
     * Shows a success or failure toast according to the flag, then always closes the screen.
     */
    protected void showDisableResult(boolean enable_succeed) {
        Toast.makeText(
                AwSuccessActivity.this,
                enable_succeed ? R.string.aw_disable_success
                        : R.string.aw_disable_failed, Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    /**
     * Overwrites mDialog without dismissing an earlier dialog, so the previous one must already be
     * closed.
     */
    public void showCheckAwProgress(int message_id) {
        mDialog = new ProgressDialog(AwSuccessActivity.this);
        mDialog.setIndeterminate(true);
        String message = getString(message_id);
        mDialog.setMessage(message);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public void dismissCheckAwProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.open_aw) {
            Intent local = getPackageManager().getLaunchIntentForPackage(
                    AwDownloadActivity.getAwPackage(this));
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, hence the toast.
            if (local != null) {
                startActivity(local);
            } else {
                Toast.makeText(getApplicationContext(), R.string.can_not_open_aw,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.close) {
            // Disabling needs a restart message, so it is only offered while the watch is
            // connected.
            if (isConnected()) {
                showDisableAwDialog();
            } else {
                showNotConnectedAlert();
            }
        } else if (id == R.id.aw_connect_tv) {
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            // The region check picks between two language versions of the same help page.
            String url = DeviceUtils.isOverseas(this) ?
                    "https://help.example/watch-help/en/page/aw-problem.html"
                    : "https://help.example/watch-help/page/aw-problem.html";
            browserIntent.putExtra("url", url);
            browserIntent.putExtra("can_goback", true);

            browserIntent.putExtra("key_title"
                    , getString(R.string.title_help_center));
            startActivity(browserIntent);
        }
    }

    private boolean isConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    class RebootingCheckTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mTaskDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCheckAwProgress(R.string.aw_rebooting_message);
            // Keeps its own dialog reference so onCancelled closes this task's dialog even if
            // mDialog was replaced.
            mTaskDialog = mDialog;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissCheckAwProgress();
            // On false (interrupted or cancelled) only the dialog is closed and the screen stays
            // open.
            if (result) {
                showDisableResult(true);
                OldTracker.getInstance().trackClick("sucess_close_aw_mode");
                // Asks for a fresh app list after the restart.
                AppListSyncReceiver.getInstance().requestAppList();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mTaskDialog != null && mTaskDialog.isShowing()) {
                mTaskDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Checks isCancelled on each pass, so even a cancel without interrupt stops the
                // loop after the current 15-second sleep.
                while (!isCancelled()) {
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
}
