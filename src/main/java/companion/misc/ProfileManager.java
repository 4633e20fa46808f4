package companion.misc;

import android.content.Context;
import android.text.TextUtils;

/**
 * The body and goal data of the signed-in account that the health center reads.
 */
public class ProfileManager {
    private static final ProfileManager INSTANCE = new ProfileManager();

    public static class Profile {
        public int stepGoal;
        /** In cm; 0 when the account has none. */
        public float height;
    }

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    public Profile getProfile(Context context) {
        AccountManager account = AccountManager.getInstance(context);
        Profile profile = new Profile();
        profile.stepGoal = account.getStepGoal();
        String height = account.getAccountInfo().getHeight();
        if (!TextUtils.isEmpty(height)) {
            try {
                profile.height = Float.parseFloat(height.trim());
            } catch (NumberFormatException unreadable) {
                profile.height = 0;
            }
        }
        return profile;
    }
}
