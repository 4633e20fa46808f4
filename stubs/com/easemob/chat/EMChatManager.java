package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor chat (IM) SDK's EMChatManager, whose service is not on this machine:
 * a plain in-memory chat service. Registration keeps the user and its password (a name taken
 * before fails, as on the service), login succeeds for a registered user with its password and
 * makes it the current user, logout forgets the current user.
 */
public class EMChatManager {
    public static final int USER_ALREADY_EXIST = 203;
    public static final int INVALID_PASSWORD_USERNAME = 202;

    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, String> users = new HashMap<>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public synchronized void createAccountOnServer(String userName, String password)
            throws EaseMobException {
        if (users.containsKey(userName)) {
            throw new EaseMobException(USER_ALREADY_EXIST, "user already exist");
        }
        users.put(userName, password);
    }

    public void login(String userName, String password, EMCallBack callback) {
        synchronized (this) {
            if (password == null || !password.equals(users.get(userName))) {
                currentUser = null;
            } else {
                currentUser = userName;
            }
        }
        if (getCurrentUser() == null) {
            callback.onError(INVALID_PASSWORD_USERNAME, "invalid user name or password");
        } else {
            callback.onSuccess();
        }
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized void logout() {
        currentUser = null;
    }
}
