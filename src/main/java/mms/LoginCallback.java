package mms;

import com.easemob.EMCallBack;
import com.torsazo.companion.easemob.ChatActivity;

/**
 * Answers the chat user's registration by signing in: after a new registration, and after a
 * failed one too, since the name may be registered already (a sign-in failure ends the chat).
 */
public class LoginCallback implements EMCallBack {
    private final ChatActivity activity;
    private final String id;
    private final String password;

    public LoginCallback(ChatActivity activity, String id, String password) {
        this.activity = activity;
        this.id = id;
        this.password = password;
    }

    @Override
    public void onSuccess() {
        activity.login2(id, password);
    }

    @Override
    public void onError(int code, String message) {
        activity.login2(id, password);
    }

    @Override
    public void onProgress(int progress, String status) {
    }
}
