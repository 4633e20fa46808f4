/*
 * Opens a support chat screen and signs the user into the chat service for it. onCreate picks a
 * login name, shows a progress dialog and starts the login on a separate thread through LoginTask
 * with a LoginCallback. login2 performs a direct login with a LoginListener. The prefs, progress
 * dialog and chat fragment are private but exposed through static getters to code outside the
 * activity. onDestroy logs out and closes the dialog.
 */
package com.torsazo.companion.easemob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.easeui.ui.EaseBaseActivity;
import com.easemob.easeui.ui.EaseChatFragment;
import com.torsazo.companion.R;

import java.util.Random;

import companion.misc.AccountManager;
import mms.DeviceNameProvider;
import mms.LoginCallback;
import mms.LoginTask;
import mms.LoginListener;

public class ChatActivity extends EaseBaseActivity {

    private EaseChatFragment chatFragment;
    private String userId;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;

    public static SharedPreferences getPrefs(ChatActivity activity) {
        return activity.prefs;
    }

    public static ProgressDialog getProgressDialog(ChatActivity activity) {
        return activity.progressDialog;
    }

    public static EaseChatFragment getChatFragment(ChatActivity activity) {
        return activity.chatFragment;
    }

    /**
     * Always opens the chat with the id support_agent; onCreate reads it back from the userId
     * extra.
     */
    public static void startChat(Activity activity) {
        activity.startActivity(new Intent(activity, ChatActivity.class)
                .putExtra("userId", "support_agent"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The launching intent must carry extras, since getExtras() is dereferenced directly;
        // startChat supplies them.
        userId = getIntent().getExtras().getString("userId");
        chatFragment = new EaseChatFragment();
        chatFragment.setArguments(getIntent().getExtras());
        prefs = getSharedPreferences("easemob", MODE_PRIVATE);
        AccountManager account = AccountManager.getInstance(this);
        String userCode = account.getAccountId();
        // The login name falls back in order: account id, the saved key_user_name preference, the
        // device name, then a random string. For example, with no account and no saved name, the
        // device name is used.
        if (TextUtils.isEmpty(userCode)) {
            userCode = prefs.getString("key_user_name", null);
        }

        if (TextUtils.isEmpty(userCode)) {
            userCode = DeviceNameProvider.getDeviceName(this);
        }

        if (TextUtils.isEmpty(userCode)) {
            userCode = randomString();
        }

        progressDialog = obtainProgressDialog();
        progressDialog.setMessage("正在为您连接客服");
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        loginUser(userCode, "YOUR_EASEMOB_PASSWORD");
    }

    @Override
    protected void onDestroy() {
        EMChatManager.getInstance().logout();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String newChatId = intent.getStringExtra("userId");
        // The same chat id keeps this instance. A different id finishes it and starts a fresh
        // activity with the new intent, so a new onCreate reads the new extras.
        if (userId.equals(newChatId)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // An attached chat fragment handles back first; otherwise the activity closes.
        if (chatFragment != null && chatFragment.isAdded()) {
            chatFragment.onBackPressed();
        } else {
            finish();
        }
    }

    private ProgressDialog obtainProgressDialog() {
        // Creates the dialog once and reuses it afterwards; touches outside it do not cancel it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        return progressDialog;
    }

    /** Builds a random lower-case string of ten letters and digits. */
    private static String randomString() {
        String rst = "";
        Random random = new Random();
        String type;
        for (int i=0; i<10; i++) {
            char data = ' ';
            // Each pass picks a letter or a digit with equal odds.
            type = random.nextInt(2) % 2 == 0 ? "char" : "num";

            if ("char".equalsIgnoreCase(type)) {
                // 65 and 97 are the codes of 'A' and 'a'; adding 0 to 25 picks a letter. For
                // example, 65 + 2 gives 'C', which the final toLowerCase turns into 'c'.
                int choice = random.nextInt(2) % 2 == 0 ? 65 : 97;
                data = (char) (choice + random.nextInt(26));
                rst += data;
            } else if ("num".equalsIgnoreCase(type)) {
                rst += String.valueOf(random.nextInt(10));
            }
        }
        return rst.toLowerCase();
    }

    private void loginUser(String userName, String password) {
        String easemobId = userName, easemoPassword = password;
        EMCallBack callback = new LoginCallback(this, easemobId, easemoPassword);
        // The same credentials go to both the callback and the task, and the task runs on a new
        // thread rather than the UI thread.
        loginInBackground(easemobId, easemoPassword, callback);
    }

    private void loginInBackground(String hxid, String password, EMCallBack callback) {
        LoginTask loginTask = new LoginTask(this, hxid, password, callback);
        new Thread(loginTask).start();
    }

    public void login2(String hxid, String password) {
        EMChatManager.getInstance().login(hxid, password, new LoginListener(this));
    }
}
