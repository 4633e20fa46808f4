package mms;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.torsazo.companion.easemob.ChatActivity;

import companion.misc.Logger;

/**
 * Registers the chat user with the chat service, off the UI thread, and reports to the callback:
 * success when the user is new, the service's error otherwise (a name registered before is one).
 */
public class LoginTask implements Runnable {
    private final ChatActivity activity;
    private final String id;
    private final String password;
    private final EMCallBack callback;

    public LoginTask(ChatActivity activity, String id, String password, EMCallBack callback) {
        this.activity = activity;
        this.id = id;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        try {
            EMChatManager.getInstance().createAccountOnServer(id, password);
            callback.onSuccess();
        } catch (EaseMobException e) {
            Logger.info("LoginTask", "register %s: %d %s", id, e.getErrorCode(), e.getMessage());
            callback.onError(e.getErrorCode(), e.getMessage());
        }
    }
}
