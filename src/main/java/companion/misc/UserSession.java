package companion.misc;

import android.content.Context;

/**
 * The session view of AccountManager's store that the sign-in and taxi screens read.
 */
public class UserSession {

    private final AccountManager store;

    private UserSession(Context context) {
        store = AccountManager.getInstance(context);
    }

    public static UserSession getInstance(Context context) {
        return new UserSession(context);
    }

    public static UserSession get(Context context) {
        return getInstance(context);
    }

    /**
     * Phone or e-mail of the last account signed in on this phone.
     */
    public String getLastAccount() {
        return store.getLastAccount();
    }

    public String getToken() {
        return store.getToken();
    }
}
