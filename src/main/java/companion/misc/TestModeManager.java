/*
 * Switches the app into or out of test mode by logging the user out, and keeps a non-clearable
 * notification up while test mode is on. showTestModeDialog asks for confirmation, and on confirm
 * logoutAccount shows a progress dialog and asks AccountChangeManager to notify logout. Once that
 * cleanup finishes, a server logout request is sent. On success, local account data, login state,
 * pairing flags, token and user id are cleared, the test mode flag is stored, and
 * refreshNotification updates the notification. Success and error both release the pending handles
 * and close the progress dialog.
 */
package companion.misc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.util.AccountChangeManager;

public class TestModeManager {

    /**
     * Stable across process restarts, so a notification posted by an earlier process can be
     * cancelled. cancel only reaches a notification posted under this id.
     */
    private static final int notificationId = "test_mode".hashCode();
    /**
     * Serves as both the channel id and the builder's channel, so the two must match.
     */
    private static final String CHANNEL_ID = "test_mode";

    private static TestModeManager instance;

    private NotificationManager notificationManager;

    /**
     * Both handles are kept so releaseResources can cancel the pending logout notification and
     * request.
     */
    private AccountChangeManager.EventDispatcher accountChangeHandle;
    private Request logoutRequest;


    private TestModeManager() {

    }

    public static TestModeManager getInstance() {
        if (instance == null) {
            instance = new TestModeManager();
        }
        return instance;
    }

    private Context getContext() {
        return AppVersionInfo.getContext();
    }

    public void showTestModeDialog(Activity activity, boolean isOpen) {
        showConfirmDialog(activity, isOpen);
    }

    /**
     * Follows the stored flag, so call it after changing the flag to keep the notification in
     * step.
     */
    public void refreshNotification() {
        if (AppPrefs.isTestModeEnabled(getContext())) {
            showNotification();
        } else {
            cancelNotification();
        }
    }

    private void showNotification() {
        // The manager is cached on first use.
        if (notificationManager == null) {
            notificationManager  =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // From API 26 a notification needs a channel. Creating one with an existing id updates it
        // rather than adding another, so repeating this on every show is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getContext().getString(R.string.test_mode_open_title), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setContentText(getContext().getResources().getString(R.string.test_mode_open)).setAutoCancel(false)
                .setSmallIcon(R.drawable.tic)
                .setContentTitle(getContext().getString(R.string.app_name)).build();
        // Assigning flags replaces any the builder set, leaving only FLAG_NO_CLEAR, so clearing
        // all notifications leaves this one in place.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId,notification);
    }

    /**
     * The manager is fetched here too, because cancel can run before any notification was shown in
     * this process.
     */
    private void cancelNotification() {
        if (notificationManager == null) {
            notificationManager  =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * isOpen picks the content text; cancelling only dismisses the dialog and changes nothing.
     */
    private void showConfirmDialog(final Activity activity, final boolean isOpen) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContent(R.string.test_mode_open_title,isOpen ? R.string.test_mode_open_content : R.string.test_mode_close_content);
        dialog.setButtons(activity.getString(R.string.logout_account_dialog_cancel),
                activity.getString(R.string.logout_account_dialog_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                // isOpen becomes the stored test mode flag if the logout succeeds.
                logoutAccount(activity,isOpen);
            }
        });
        dialog.show();
    }

    private void logoutAccount(final Activity activity, final boolean testMode) {
        // The trailing true arguments make the progress dialog indeterminate and cancelable.
        final ProgressDialog dialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.account_logouting), true, true);
        // The logout request is sent only after cleanup reports finished, and the returned handle
        // is kept for releaseResources.
        accountChangeHandle = AccountChangeManager.getInstance().notifyLogout(new AccountChangeManager.CleanFinishedListener() {

            @Override
            public void onCleanFinished() {
                logoutRequest = sendLogoutRequest(activity,testMode,dialog);
            }
        });
    }

    private Request sendLogoutRequest(final Activity activity, final boolean testMode, final ProgressDialog dialog) {
        LogoutRequestBean logoutRequest = new LogoutRequestBean();
        // The current session id identifies which session the server logs out.
        logoutRequest.setSessionId(AccountManager.getSession(activity).getSessionId());
        return RestApiManager.sendRequest(activity, logoutRequest, new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(Object resultObject, boolean fromCache) {
                handleResponse((ResponseBean) resultObject, fromCache);
            }

            public void handleResponse(ResponseBean response, boolean fromCache) {
                // A fresh server response runs clearAccount; a cached response runs
                // clearLocalAccount instead.
                if (response.isSuccess()) {
                    if (!fromCache) {
                        AccountUtils.clearAccount(activity);
                    } else {
                        AccountUtils.clearLocalAccount(activity);
                    }
                    AppPrefs.clearLoginState(activity);
                    SettingsStore.PairingFlagStore.reset(TorsazoClient.getInstance());
                    SettingsStore.PairingFlagStore.reset(TorsazoClient.getInstance(),false);
                    AppPrefs.setUserToken("");
                    AppPrefs.setUserId(activity,"");
                    // The test mode flag changes only after a successful logout.
                    // refreshNotification then shows or cancels the notification to match.
                    AppPrefs.setTestModeEnabled(getContext(),testMode);
                    refreshNotification();
                }
                // Runs for failed responses too, so handles never outlive the request.
                releaseResources();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                // On error, the account and test mode flag stay unchanged; only a toast reports
                // the failure.
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                releaseResources();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Nulls each handle after cancelling, so a second call does nothing.
     */
    private void releaseResources() {
        if (accountChangeHandle != null) {
            accountChangeHandle.cancel();
            accountChangeHandle = null;
        }
        if (logoutRequest != null) {
            logoutRequest.cancel();
            logoutRequest = null;
        }
    }
}
