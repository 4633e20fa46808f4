package mms;

import android.app.ProgressDialog;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.torsazo.companion.R;
import com.torsazo.companion.easemob.ChatActivity;

import companion.misc.Logger;

/**
 * The chat sign-in's result, on the UI thread: on success the signed-in name is saved for the next
 * chat, the progress dialog closes and the chat page shows; on error the dialog closes and the
 * screen ends.
 */
public class LoginListener implements EMCallBack {
    private final ChatActivity activity;

    public LoginListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        final String userName = EMChatManager.getInstance().getCurrentUser();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatActivity.getPrefs(activity).edit().putString("key_user_name", userName).apply();
                dismissDialog();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.chat_container, ChatActivity.getChatFragment(activity))
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onError(final int code, final String message) {
        Logger.warn("LoginListener", "chat login failed: %d %s", code, message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                activity.finish();
            }
        });
    }

    @Override
    public void onProgress(int progress, String status) {
    }

    private void dismissDialog() {
        ProgressDialog dialog = ChatActivity.getProgressDialog(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
