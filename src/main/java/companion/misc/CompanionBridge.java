package companion.misc;

import android.content.Context;

import com.torsazo.watch.TransmitionClient;

/**
 * What the health sync needs from the rest of the app: the signed-in account, the link to the
 * watch and the account's health settings.
 */
public class CompanionBridge {
    /**
     * Asks the watch to send its sport sessions; they come back under "/sports" (the phone's sport
     * intake).
     */
    public static final String PATH_SPORTS_SYNC = "/sports/cmd_wear_push_to_phone";

    private static CompanionBridge instance;

    private CompanionBridge() {
    }

    public static synchronized CompanionBridge getInstance() {
        if (instance == null) {
            instance = new CompanionBridge();
        }
        return instance;
    }

    public String getAccountId(Context context) {
        return AccountManager.getInstance(context).getAccountId();
    }

    public String getToken(Context context) {
        return AccountManager.getInstance(context).getToken();
    }

    public void sendMessage(String path, byte[] data) {
        TransmitionClient.getInstance().sendMessage(path, data);
    }

    public boolean isWearConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    /**
     * Stores the watch's step goal and active-hour start in the account; unset (0) values leave
     * the stored ones alone.
     */
    public void saveSettings(Context context, HealthSettings settings) {
        AccountManager account = AccountManager.getInstance(context);
        if (settings.goal > 0) {
            account.setStepGoal(settings.goal);
        }
        if (settings.healthCountStart > 0) {
            account.setActiveHourStart(settings.healthCountStart);
        }
    }

    public void startWearSync(Context context) {
        sendMessage(PATH_SPORTS_SYNC, new byte[0]);
    }
}
