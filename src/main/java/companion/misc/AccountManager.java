package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsazo.companion.account.network.api.AccountInfo;

/**
 * The signed-in account, kept in AppPrefs' (AppSettings') preferences file, one key a value, with
 * the health goals that go with it.
 */
public class AccountManager {

    static final String KEY_ACCOUNT_ID = "key_account_id";
    /**
     * AppPrefs' names for the user id and token: one home for each value.
     */
    static final String KEY_USER_ID = "user_id";
    static final String KEY_TOKEN = "user_token";
    static final String KEY_SESSION_ID = "key_session_id";
    static final String KEY_WWID = "key_wwid";
    static final String KEY_WWID_TOKEN = "key_wwid_token";
    static final String KEY_PHONE = "key_phone";
    static final String KEY_EMAIL = "key_email";
    static final String KEY_NICK_NAME = "key_nick_name";
    static final String KEY_HEAD_URL = "key_head_url";
    static final String KEY_REFERRAL_CODE = "key_referral_code";
    static final String KEY_SEX = "key_sex";
    static final String KEY_BIRTHDAY = "key_birthday";
    static final String KEY_HEIGHT = "key_height";
    static final String KEY_WEIGHT = "key_weight";
    static final String KEY_LAST_ACCOUNT = "key_last_account";
    static final String KEY_STEP_GOAL = "key_step_goal";
    static final String KEY_ACTIVE_HOUR_START = "key_active_hour_start";

    private static final int DEFAULT_STEP_GOAL = 8000;
    private static final int DEFAULT_ACTIVE_HOUR_START = 8;

    private final SharedPreferences prefs;

    private AccountManager(Context context) {
        prefs = AppSettings.getPrefs(context);
    }

    /**
     * A light view over the application's preferences: every instance reads and writes the same
     * store, and a listener registered through one is removed through another.
     */
    public static AccountManager getInstance(Context context) {
        return new AccountManager(context.getApplicationContext());
    }

    public static AccountManager get(Context context) {
        return getInstance(context);
    }

    public static AccountManager getSession(Context context) {
        return getInstance(context);
    }

    void save(AccountInfo info) {
        String lastAccount = !TextUtils.isEmpty(info.getPhoneNumber()) ? info.getPhoneNumber()
                : !TextUtils.isEmpty(info.getEmail()) ? info.getEmail() : getLastAccount();
        prefs.edit()
                .putString(KEY_ACCOUNT_ID, info.getAccountId())
                .putString(KEY_USER_ID, info.getUserId())
                .putString(KEY_TOKEN, info.getToken())
                .putString(KEY_SESSION_ID, info.getSessionId())
                .putString(KEY_WWID, info.getWwid())
                .putString(KEY_WWID_TOKEN, info.getWwidToken())
                .putString(KEY_PHONE, info.getPhoneNumber())
                .putString(KEY_EMAIL, info.getEmail())
                .putString(KEY_NICK_NAME, info.getNickName())
                .putString(KEY_HEAD_URL, info.getHeadUrl())
                .putString(KEY_REFERRAL_CODE, info.getReferralCode())
                .putInt(KEY_SEX, info.getSex())
                .putString(KEY_BIRTHDAY, info.getBirthday())
                .putString(KEY_HEIGHT, info.getHeight())
                .putString(KEY_WEIGHT, info.getWeight())
                .putString(KEY_LAST_ACCOUNT, lastAccount)
                .apply();
    }

    /**
     * Forgets the account; the last account name stays for the sign-in screen unless
     * keepLastAccount is false.
     */
    void clear(boolean keepLastAccount) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[]{KEY_ACCOUNT_ID, KEY_USER_ID, KEY_TOKEN, KEY_SESSION_ID,
                KEY_WWID, KEY_WWID_TOKEN, KEY_PHONE, KEY_EMAIL, KEY_NICK_NAME, KEY_HEAD_URL,
                KEY_REFERRAL_CODE, KEY_SEX, KEY_BIRTHDAY, KEY_HEIGHT, KEY_WEIGHT}) {
            editor.remove(key);
        }
        if (!keepLastAccount) {
            editor.remove(KEY_LAST_ACCOUNT);
        }
        editor.apply();
    }

    String getLastAccount() {
        return prefs.getString(KEY_LAST_ACCOUNT, null);
    }

    public AccountInfo getAccountInfo() {
        AccountInfo info = new AccountInfo();
        info.setAccountId(getAccountId());
        info.setUserId(getUserId());
        info.setToken(getToken());
        info.setSessionId(getSessionId());
        info.setWwid(getWwid());
        info.setWwidToken(getWwidToken());
        info.setPhoneNumber(getPhone());
        info.setEmail(getEmail());
        info.setNickName(prefs.getString(KEY_NICK_NAME, null));
        info.setHeadUrl(getHeadUrl());
        info.setReferralCode(getReferralCode());
        info.setSex(prefs.getInt(KEY_SEX, 0));
        info.setBirthday(prefs.getString(KEY_BIRTHDAY, null));
        info.setHeight(prefs.getString(KEY_HEIGHT, null));
        info.setWeight(getWeight());
        return info;
    }

    public String getAccountId() {
        return prefs.getString(KEY_ACCOUNT_ID, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getSessionId() {
        return prefs.getString(KEY_SESSION_ID, null);
    }

    public String getWwid() {
        return prefs.getString(KEY_WWID, null);
    }

    public String getWwidToken() {
        return prefs.getString(KEY_WWID_TOKEN, null);
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, null);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    public String getHeadUrl() {
        return prefs.getString(KEY_HEAD_URL, null);
    }

    public String getReferralCode() {
        return prefs.getString(KEY_REFERRAL_CODE, null);
    }

    /**
     * In kg, as text.
     */
    public String getWeight() {
        return prefs.getString(KEY_WEIGHT, null);
    }

    public int getStepGoal() {
        return prefs.getInt(KEY_STEP_GOAL, DEFAULT_STEP_GOAL);
    }

    public int getDailyGoal() {
        return getStepGoal();
    }

    public void setStepGoal(int stepGoal) {
        prefs.edit().putInt(KEY_STEP_GOAL, stepGoal).apply();
    }

    /**
     * First hour (0-12) of the 12-hour active window.
     */
    public int getActiveHourStart() {
        return prefs.getInt(KEY_ACTIVE_HOUR_START, DEFAULT_ACTIVE_HOUR_START);
    }

    public void setActiveHourStart(int hour) {
        prefs.edit().putInt(KEY_ACTIVE_HOUR_START, hour).apply();
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
