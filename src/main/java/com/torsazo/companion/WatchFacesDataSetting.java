/*
 * Keeps watch face settings in one private SharedPreferences file, reached through a lazily
 * created shared instance. Global values use fixed keys: the current face name, digital face
 * index, third-party face info and two time zone lists. Per-face DIY settings build their keys by
 * appending a slash-prefixed suffix to a caller-given face name, so each face keeps its own
 * values. Every setter writes with apply(), and callers can register change listeners on the same
 * file, then use isKeyForTimeZone or isKeyForTimeZone2 to tell which time zone list changed.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Watch faces data content.
 */
public class WatchFacesDataSetting {

    private static final String WATCHFACE_CENTER = "watchface_center";
    private static WatchFacesDataSetting instance = null;
    private static final String CURRENT_WATCHFACE = "current_watchface";
    private static final String THIRD_WATCHFACE = "third_watchface";
    private static final String DIGITAL_WATCHFACE_INDEX = "digital_watchface_index";
    /**
     * Per-face key suffix. For example, a face named f1 stores its background path under
     * f1/depth_diy_watchface_bg, so face names and suffixes must together stay unique.
     */
    private static final String DEPTH_DIY_WATCHFACE_BG = "/depth_diy_watchface_bg";

    private static final String DEPTH_DIY_WATCHFACE_BG1  = "/depth_diy_watchface_bg1";
    private static final String DEPTH_DIY_WATCHFACE_BG2  = "/depth_diy_watchface_bg2";
    private static final String DEPTH_DIY_WATCHFACE_BG3  = "/depth_diy_watchface_bg3";
    private static final String DEPTH_DIY_WATCHFACE_BG_RES = "/depth_diy_watchface_bg_res";

    private static final String DEPTH_DIY_SHOW_DAYDATE = "/depth_diy_show_daydate";
    private static final String DEPTH_DIY_KEDU1_COLOR = "/depth_diy_kedu1_color";
    private static final String DEPTH_DIY_KEDU2_COLOR = "/depth_diy_kedu2_color";
    private static final String DEPTH_DIY_POINTER_COLOR_INDEX = "/depth_diy_pointer_color_index";
    private static final String DEPTH_DIY_POINTER_STYLE_INDEX = "/depth_diy_pointer_style_index";
    private static final String DEPTH_DIY_DEFAULT_PIC_INDEX = "/depth_diy_default_pic_index";
    private static final String DEPTH_DIY_KEDU_STYLE = "/depth_diy_kedu_style";
    private static final String DEPTH_DIY_SECOND_COLOR = "/depth_diy_second_color";

    /**
     * JSON array of two zones, each with id, displayName and isCurrent; both time zone getters
     * return it when nothing has been stored.
     */
    private static final String DEFAULT_TIMEZONES = "[{\"id\":\"Asia/Shanghai\", \"displayName\":\"北京\", \"isCurrent\":true}, "
            + "{\"id\":\"America/New_York\", \"displayName\":\"纽约\", \"isCurrent\":false}]";

    /**
     * Public so listener code can compare a changed key against it, as isKeyForTimeZone and
     * isKeyForTimeZone2 do.
     */
    public static final String MULTIPLE_TIMEZONE_DATA = "multiple_timezone_data";
    public static final String MULTIPLE_TIMEZONE2_DATA = "multiple_timezone2_data";


    private SharedPreferences mWatchFaceSp;

    /**
     * Created once through syncInit. The first caller must pass a non-null context, because the
     * instance is cached and a null context leaves mWatchFaceSp unset for the instance's whole
     * lifetime.
     */
    private WatchFacesDataSetting(Context context) {
        if (context != null) {
            mWatchFaceSp = context.getSharedPreferences(WATCHFACE_CENTER, Context.MODE_PRIVATE);
        }
    }

    /**
     * get the shared instance.
     * @param context context
     * @return the shared instance.
     */
    public static WatchFacesDataSetting getInstance(Context context) {
        // Unlocked fast path: only a null instance enters the synchronized syncInit, and once an
        // instance exists later contexts are ignored.
        if (null == instance) {
            syncInit(context);
        }
        return instance;
    }

    private static synchronized void syncInit(Context context) {
        // Checked again under the class lock, so two threads that both saw null still create only
        // one instance.
        if (null == instance) {
            instance = new WatchFacesDataSetting(context);
        }
    }

    /**
     * A registered listener is called for a change to any key in this file, not one setting, so it
     * has to filter by the key it receives.
     */
    public void addDataChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mWatchFaceSp.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeDatachangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mWatchFaceSp.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * get current using watch face name.
     * @return current face name.
     */
    public String getCurrentWFName() {
        return mWatchFaceSp.getString(CURRENT_WATCHFACE, null);
    }

    /**
     * get digital watch face index.
     * @return the watch face index, 0 if unset or not a number.
     */
    public int getDigitalWFIndex() {
        // The index is stored as a string. A missing value (null) or non-numeric text such as "x"
        // makes parseInt throw NumberFormatException, which is caught so the method returns 0; a
        // stored "3" returns 3.
        String num = mWatchFaceSp.getString(DIGITAL_WATCHFACE_INDEX, null);
        int number = 0;
        try {
            number = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * get third party watch faces infos.
     * @return infos string.
     */
    public String getThirdFacesInfo() {
        return mWatchFaceSp.getString(THIRD_WATCHFACE, null);
    }

    /**
     * set current using watch face.
     * @param name watch face name.
     */
    public void setCurrentWFName(String name) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get that follows sees the new value.
        mWatchFaceSp.edit().putString(CURRENT_WATCHFACE, name).apply();
    }

    /**
     * set current watch face index.
     * @param index watch face index.
     */
    public void setDigitalWFIndex(String index) {
        // Takes a string rather than an int to match how getDigitalWFIndex reads it back; storing
        // "7" makes that getter return 7.
        mWatchFaceSp.edit().putString(DIGITAL_WATCHFACE_INDEX, index).apply();
    }

    /**
     * set third party watch faces infos.
     * @param string the infos string.
     */
    public void setThirdFacesInfo(String string) {
        mWatchFaceSp.edit().putString(THIRD_WATCHFACE, string).apply();
    }

    public void setDepthDiyFaceBg1(String face, String path) {
        // The key is the face name plus the suffix; a null face gives a key starting with "null",
        // because string concatenation turns null into that text.
        mWatchFaceSp.edit().putString(face + DEPTH_DIY_WATCHFACE_BG1, path).apply();
    }

    public String getDepthDiyFaceBg1(String face) {
        return mWatchFaceSp.getString(face + DEPTH_DIY_WATCHFACE_BG1, null);
    }
    public void setDepthDiyFaceBg2(String face, String path) {
        mWatchFaceSp.edit().putString(face + DEPTH_DIY_WATCHFACE_BG2, path).apply();
    }

    public String getDepthDiyFaceBg2(String face) {
        return mWatchFaceSp.getString(face + DEPTH_DIY_WATCHFACE_BG2, null);
    }

    public void setDepthDiyFaceBg3(String face, String path) {
        mWatchFaceSp.edit().putString(face + DEPTH_DIY_WATCHFACE_BG3, path).apply();
    }

    public String getDepthDiyFaceBg3(String face) {
        return mWatchFaceSp.getString(face + DEPTH_DIY_WATCHFACE_BG3, null);
    }

    /**
     * The background resource is stored as an int and read back as 0 when unset, unlike the path
     * getters, which return null.
     */
    public void setDepthDiyFaceBgRes(String face, int res) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_WATCHFACE_BG_RES, res).apply();
    }

    public int getDepthDiyFaceBgRes(String face) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_WATCHFACE_BG_RES, 0);

    }

    public void setDepthDiyFaceShowDayDate(String face, boolean isShow) {
        mWatchFaceSp.edit().putBoolean(face + DEPTH_DIY_SHOW_DAYDATE, isShow).apply();
    }

    public boolean getDepthDiyFaceShowDayDate(String face, boolean default_value) {
        // The caller's default is returned only when this face has no stored entry, so a stored
        // false wins over a default of true.
        return mWatchFaceSp.getBoolean(face + DEPTH_DIY_SHOW_DAYDATE, default_value);
    }

    public void setDepthDiyFaceDefaultPicIndex(String face, int index) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_DEFAULT_PIC_INDEX, index).apply();
    }

    public int getDepthDiyFaceDefaultPicIndex(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_DEFAULT_PIC_INDEX, default_value);
    }

    public void setDepthDiyFaceKedu1Color(String face, int color) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_KEDU1_COLOR, color).apply();
    }

    public int getDepthDiyFaceKedu1Color(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_KEDU1_COLOR, default_value);
    }

    public void setDepthDiyFaceKedu2Color(String face, int color) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_KEDU2_COLOR, color).apply();
    }

    public int getDepthDiyFaceKedu2Color(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_KEDU2_COLOR, default_value);
    }

    public void setDepthDiyFaceKeduStyle(String face, int style) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_KEDU_STYLE, style).apply();
    }

    public int getDepthDiyFaceKeduStyle(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_KEDU_STYLE, default_value);
    }

    public void setDepthDiyFacePointerColorIndex(String face, int color) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_POINTER_COLOR_INDEX, color).apply();
    }

    public int getDepthDiyFacePointerColorIndex(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_POINTER_COLOR_INDEX, default_value);
    }

    public void setDepthDiyFacePointerStyle(String face, int style) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_POINTER_STYLE_INDEX, style).apply();
    }

    public int getDepthDiyFacePointerStyle(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_POINTER_STYLE_INDEX, default_value);
    }

    public void setDepthDiyFaceSecondColor(String face, int color) {
        mWatchFaceSp.edit().putInt(face + DEPTH_DIY_SECOND_COLOR, color).apply();
    }

    public int getDepthDiyFaceSecondColor(String face, int default_value) {
        return mWatchFaceSp.getInt(face + DEPTH_DIY_SECOND_COLOR, default_value);
    }

    /**
     * Uses its own suffix, separate from the numbered backgrounds, so f1/depth_diy_watchface_bg
     * and f1/depth_diy_watchface_bg1 are independent entries.
     */
    public String getDepthDiyWatchFaceBg(String faceClass) {
        return mWatchFaceSp.getString(faceClass + DEPTH_DIY_WATCHFACE_BG, null);
    }

    public void setDepthDiyWatchFaceBg(String faceClass, String path) {
        mWatchFaceSp.edit().putString(faceClass + DEPTH_DIY_WATCHFACE_BG, path).apply();
    }

    public void setMultipletimeZoneData(String info) {
        // Overwrites the whole stored list; passing null removes the entry, so the getter falls
        // back to DEFAULT_TIMEZONES again.
        mWatchFaceSp.edit().putString(MULTIPLE_TIMEZONE_DATA, info).apply();
    }

    public String getMultipleTimeZoneData() {
        return mWatchFaceSp.getString(MULTIPLE_TIMEZONE_DATA, DEFAULT_TIMEZONES);
    }

    public void setMultipleTimeZone2Data(String info) {
        // Kept under its own key, so the second list changes independently of the first, though
        // both start from the same default.
        mWatchFaceSp.edit().putString(MULTIPLE_TIMEZONE2_DATA, info).apply();
    }

    public String getMultipleTimeZone2Data() {
        return mWatchFaceSp.getString(MULTIPLE_TIMEZONE2_DATA, DEFAULT_TIMEZONES);
    }

    public boolean isKeyForTimeZone(String key) {
        // Exact, case-sensitive match against the key a change listener receives; a null key
        // returns false.
        return MULTIPLE_TIMEZONE_DATA.equals(key);
    }

    public boolean isKeyForTimeZone2(String key) {
        return MULTIPLE_TIMEZONE2_DATA.equals(key);
    }
}
