package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.torsazo.wear.util.WatchInfoUtils;

import java.io.File;

/**
 * The app's settings store: the values the screens and services save, in the "settings"
 * SharedPreferences file that AppSettings also keeps. Where callers use several names for one
 * value, all of them read and write the same key. Getters without a context use the application
 * context (AppContext).
 */
public class AppPrefs {

    /**
     * The watch's facts, written by the receiver of the watch's own info and read by the screens
     * (MainActivity listens for some of these keys).
     */
    public static final String KEY_DEVICE_NAME = "bluetooth_device_name";
    public static final String KEY_WEAR_MODEL = "wear_model";
    public static final String KEY_WEAR_VERSION_NUMBER = "wear_version_number";
    public static final String KEY_WEAR_VERSION_NAME = "wear_version_name";
    public static final String KEY_WEAR_HAS_NFC_FEATURE = "wear_has_nfc_feature";
    public static final String KEY_WEAR_REGION = "wear_region";
    public static final String KEY_WEAR_CHANNEL = "wear_channel";

    private static final String KEY_DEVICE_ADDRESS = "key_device_id";
    private static final String KEY_WEAR_DEVICE_ID = "wear_device_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SETUP_SKIPPED = "setup_skipped";
    private static final String KEY_SETUP_DONE = "setup_done";
    private static final String KEY_HAND_TYPE = "hand_type";
    private static final String KEY_CROWN_TYPE = "crown_type";
    private static final String KEY_VOICE_SERVICE_KEY = "voice_service_key";
    private static final String KEY_POP_ADS = "pop_ads";

    private static final String APP_KEY = "com.torsazo.android";
    private static final String APP_KEY_OVERSEAS = "com.torsazo.android.i18n";

    private static SharedPreferences prefs(Context context) {
        return AppSettings.getPrefs(context);
    }

    private static SharedPreferences prefs() {
        return AppSettings.getPrefs(AppContext.getContext());
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static String getString(String key) {
        return prefs().getString(key, "");
    }

    /**
     * A stored number, whether it was written as an int, a long or text; 0 when absent.
     */
    private static long getNumber(String key) {
        Object value = prefs().getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // ---- develop mode and test mode: AppSettings' keys ----

    public static boolean isDevelopMode(Context context) {
        return AppSettings.isDevelopMode(context);
    }

    public static void setDevelopMode(Context context, boolean value) {
        AppSettings.setDevelopMode(context, value);
    }

    public static void setDeveloperMode(Context context, boolean value) {
        AppSettings.setDevelopMode(context, value);
    }

    public static boolean isTestModeEnabled(Context context) {
        return AppSettings.isTestMode(context);
    }

    public static void setTestModeEnabled(Context context, boolean value) {
        AppSettings.setTestMode(context, value);
    }

    // ---- login state and setup ----

    public static void setUserToken(String token) {
        putString(AppContext.getContext(), KEY_USER_TOKEN, token);
    }

    public static void setUserId(Context context, String userId) {
        putString(context, KEY_USER_ID, userId);
    }

    /**
     * The signed-in user's id, "" when signed out.
     */
    public static String getAccount(Context context) {
        return prefs(context).getString(KEY_USER_ID, "");
    }

    public static void clearLoginState(Context context) {
        prefs(context).edit().remove(KEY_USER_TOKEN).remove(KEY_USER_ID).apply();
    }

    /**
     * True while no watch is paired and setup was neither finished nor put off.
     */
    public static boolean needsPairing(Context context) {
        SharedPreferences prefs = prefs(context);
        return TextUtils.isEmpty(prefs.getString(KEY_DEVICE_ADDRESS, ""))
                && !prefs.getBoolean(KEY_SETUP_DONE, false)
                && !prefs.getBoolean(KEY_SETUP_SKIPPED, false);
    }

    public static void markSetupSkipped(Context context) {
        putBoolean(context, KEY_SETUP_SKIPPED, true);
    }

    /**
     * The watch finished its first sync: setup is done.
     */
    public static void onSyncDone(Context context) {
        putBoolean(context, KEY_SETUP_DONE, true);
    }

    public static void markGuideShown(Context context) {
        putBoolean(context, "guide_shown", true);
    }

    public static void setGuideDone(Context context) {
        putBoolean(context, "guide_done", true);
    }

    /**
     * Whether the user let this app read notifications.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
    }

    // ---- the paired watch ----

    public static void saveDeviceName(String name) {
        putString(AppContext.getContext(), KEY_DEVICE_NAME, name);
    }

    public static void setPairedDeviceName(String name) {
        saveDeviceName(name);
    }

    public static String getDeviceName() {
        return getString(KEY_DEVICE_NAME);
    }

    public static String getWatchDeviceName() {
        return getDeviceName();
    }

    /**
     * The paired watch's Bluetooth address.
     */
    public static void saveDeviceAddress(Context context, String address) {
        putString(context, KEY_DEVICE_ADDRESS, address);
    }

    public static String getPairedDeviceAddress(Context context) {
        return prefs(context).getString(KEY_DEVICE_ADDRESS, "");
    }

    public static String getConnectedAddress(Context context) {
        return getPairedDeviceAddress(context);
    }

    /**
     * The watch's own device id, as the watch sends it.
     */
    public static void setWearDeviceId(String deviceId) {
        putString(AppContext.getContext(), KEY_WEAR_DEVICE_ID, deviceId);
    }

    public static String getWearDeviceId(Context context) {
        return prefs(context).getString(KEY_WEAR_DEVICE_ID, "");
    }

    public static String getWatchDeviceId(Context context) {
        return getWearDeviceId(context);
    }

    public static String getWatchId(Context context) {
        return getWearDeviceId(context);
    }

    public static String getDeviceId(Context context) {
        return getWearDeviceId(context);
    }

    public static String getPairedWatchId() {
        return getWearDeviceId(AppContext.getContext());
    }

    public static String getWearModel() {
        return getString(KEY_WEAR_MODEL);
    }

    public static String getWatchModel() {
        return getWearModel();
    }

    public static String getWatchDeviceType() {
        return getWearModel();
    }

    public static boolean hasNfcFeature() {
        return prefs().getBoolean(KEY_WEAR_HAS_NFC_FEATURE, false);
    }

    /**
     * The watch's system version number, 0 while unknown.
     */
    public static long getWearVersionNumber() {
        return getNumber(KEY_WEAR_VERSION_NUMBER);
    }

    public static long getWatchVersion() {
        return getWearVersionNumber();
    }

    public static long getCurrentVersion() {
        return getWearVersionNumber();
    }

    public static String getTicwearVersion() {
        long number = getWearVersionNumber();
        return number == 0 ? "" : String.valueOf(number);
    }

    /**
     * The watch's system version name.
     */
    public static String getWatchOsVersion() {
        return getString(KEY_WEAR_VERSION_NAME);
    }

    public static String getWearVersion() {
        return getWatchOsVersion();
    }

    /**
     * The watch's region, e.g. "global".
     */
    public static String getRegion() {
        return getString(KEY_WEAR_REGION);
    }

    public static String getTicwearRegion() {
        return getRegion();
    }

    /**
     * The watch's sales channel (carrier), e.g. "unicom".
     */
    public static String getChannel() {
        return getString(KEY_WEAR_CHANNEL);
    }

    public static String getCarrier() {
        return getChannel();
    }

    public static String getTicwearChannel() {
        return getChannel();
    }

    public static void setCarrierFlag(boolean value) {
        putBoolean(AppContext.getContext(), "carrier_flag", value);
    }

    /**
     * Whether this app's version type fits the paired watch's system version, by the rules the
     * pairing screen applies to a watch's QR code; true while the watch's version is unknown.
     */
    public static boolean isVersionMatched(Context context) {
        String watchVersion = getWatchOsVersion();
        if (TextUtils.isEmpty(watchVersion)) {
            return true;
        }
        if (ApplicationUtil.isOverseas(context)) {
            return ApplicationUtil.getVersionType(context)
                    == ApplicationUtil.getVersionTypeFromName(watchVersion);
        }
        return WatchInfoUtils.getVersionType(AppContext.getVersionName())
                == WatchInfoUtils.getVersionType(watchVersion);
    }

    // ---- wearing hand and crown side ----

    public static void setHand(Context context, String hand) {
        putString(context, KEY_HAND_TYPE, hand);
    }

    public static void setHandSide(Context context, String hand) {
        setHand(context, hand);
    }

    public static String getHand(Context context) {
        return prefs(context).getString(KEY_HAND_TYPE, "");
    }

    public static String getHandType(Context context) {
        return getHand(context);
    }

    public static void setCrownType(Context context, String crown) {
        putString(context, KEY_CROWN_TYPE, crown);
    }

    public static void setCrownSide(Context context, String crown) {
        setCrownType(context, crown);
    }

    public static String getCrownType(Context context) {
        return prefs(context).getString(KEY_CROWN_TYPE, "");
    }

    // ---- this app ----

    /**
     * This app's installed version code.
     */
    public static long getVersionCode() {
        return AppContext.getVersionCode();
    }

    /**
     * The app key of this build: the overseas one when overseas is true.
     */
    public static String getAppKey(Context context, boolean overseas) {
        return overseas ? APP_KEY_OVERSEAS : APP_KEY;
    }

    /**
     * The log file series this process writes in the app's files, under log/.
     */
    public static LogFile getLogDir(Context context) {
        String dir = new File(context.getFilesDir(), "log").getAbsolutePath();
        String suffix = AppContext.getProcessSuffix(AppContext.getProcessName(context));
        return new LogFile(dir, "companion", suffix);
    }

    /**
     * 1 when the phone takes two SIM cards, else 0.
     */
    public static void setDualCard(Context context, int dualCard) {
        prefs(context).edit().putInt("dual_card", dualCard).apply();
    }

    // ---- voice ----

    public static void setHotwordType(Context context, String type) {
        putString(context, "hotword_type", type);
    }

    public static void setKwsPackId(String packId) {
        putString(AppContext.getContext(), "kws_pack_id", packId);
    }

    public static void setKwsPack(Context context, String pack) {
        putString(context, "kws_pack", pack);
    }

    /**
     * The voice service key the watch set, else this build's app key.
     */
    public static String getVoiceServiceState(Context context, boolean overseas) {
        String key = prefs(context).getString(KEY_VOICE_SERVICE_KEY, "");
        return TextUtils.isEmpty(key) ? getAppKey(context, overseas) : key;
    }

    public static void setVoiceServiceKey(Context context, String key) {
        putString(context, KEY_VOICE_SERVICE_KEY, key);
    }

    // ---- home screen, cards and pop-ups ----

    /**
     * How many onebox cards the watch shows (1..4), 3 until the user picks.
     */
    public static int getOneboxCount(Context context) {
        return prefs(context).getInt("onebox_count", 3);
    }

    public static void setOneboxCount(Context context, int count) {
        prefs(context).edit().putInt("onebox_count", count).apply();
    }

    public static boolean hasShownGuidePopups() {
        return prefs().getBoolean("guide_popups_shown", false);
    }

    public static void setGuidePopupsShown(boolean value) {
        putBoolean(AppContext.getContext(), "guide_popups_shown", value);
    }

    public static long getVpaCloseTime() {
        return prefs().getLong("vpa_close_time", 0);
    }

    public static void setVpaCloseTime(long time) {
        putLong(AppContext.getContext(), "vpa_close_time", time);
    }

    /**
     * The referral entry's red point shows until the user opens it.
     */
    public static boolean hasReferralRedPoint() {
        return prefs().getBoolean("referral_red_point", true);
    }

    public static void setReferralRedPoint(boolean value) {
        putBoolean(AppContext.getContext(), "referral_red_point", value);
    }

    /**
     * The pop-up ads JSON as fetched (setPopAds) and as the home screen keeps it (savePopList).
     */
    public static String getPopList() {
        return getString(KEY_POP_ADS);
    }

    public static void savePopList(String json) {
        putString(AppContext.getContext(), KEY_POP_ADS, json);
    }

    public static void setPopAds(String json) {
        savePopList(json);
    }

    public static String getPopStatus() {
        return getString("pop_status");
    }

    public static void savePopStatus(String json) {
        putString(AppContext.getContext(), "pop_status", json);
    }

    public static String getBannerAds() {
        return getString("banner_ads");
    }

    public static void setBannerAds(String json) {
        putString(AppContext.getContext(), "banner_ads", json);
    }

    public static long getBannerFetchTime() {
        return prefs().getLong("banner_fetch_time", 0);
    }

    public static void setBannerFetchTime(long time) {
        putLong(AppContext.getContext(), "banner_fetch_time", time);
    }

    public static boolean hasShownVideo(Context context) {
        return prefs(context).getBoolean("video_shown", false);
    }

    public static void setVideoShown(Context context) {
        putBoolean(context, "video_shown", true);
    }

    public static boolean isMiuiWarningShown() {
        return prefs().getBoolean("miui_warning_shown", false);
    }

    public static void setMiuiWarningShown(boolean value) {
        putBoolean(AppContext.getContext(), "miui_warning_shown", value);
    }

    /**
     * The pending pop-up tasks, one priority digit each.
     */
    public static String getSavedTaskList() {
        return getString("saved_task_list");
    }

    public static void setSavedTaskList(String tasks) {
        putString(AppContext.getContext(), "saved_task_list", tasks);
    }

    // ---- payment, smart push and taxi accounts ----

    public static boolean isAlipayNoPwdOpen() {
        return prefs().getBoolean("alipay_no_pwd_open", false);
    }

    public static void setAlipayNoPwdOpen(boolean open) {
        putBoolean(AppContext.getContext(), "alipay_no_pwd_open", open);
    }

    public static boolean isTotalEnabled() {
        return prefs().getBoolean("smart_push_total", true);
    }

    public static void setTotalEnabled(boolean value) {
        putBoolean(AppContext.getContext(), "smart_push_total", value);
    }

    public static boolean isWeatherEnabled() {
        return prefs().getBoolean("smart_push_weather", true);
    }

    public static void setWeatherEnabled(boolean value) {
        putBoolean(AppContext.getContext(), "smart_push_weather", value);
    }

    public static boolean isScheduleEnabled() {
        return prefs().getBoolean("smart_push_schedule", true);
    }

    public static void setScheduleEnabled(boolean value) {
        putBoolean(AppContext.getContext(), "smart_push_schedule", value);
    }

    public static boolean isMovieEnabled() {
        return prefs().getBoolean("smart_push_movie", true);
    }

    public static void setMovieEnabled(boolean value) {
        putBoolean(AppContext.getContext(), "smart_push_movie", value);
    }

    /**
     * The phone number of the bound Didi account, "" when none is bound.
     */
    public static String getPhone() {
        return getString("didi_phone");
    }

    /**
     * True while an Uber account is bound (the screen then offers to unbind it).
     */
    public static boolean isUnbound() {
        return prefs().getBoolean("uber_bound", false);
    }

    /**
     * Keeps the phone of the bound Didi account; "" when it is unbound.
     */
    public static void setPhone(String phone) {
        putString(AppContext.getContext(), "didi_phone", phone);
    }

    public static void setUnbound(boolean bound) {
        putBoolean(AppContext.getContext(), "uber_bound", bound);
    }
}
