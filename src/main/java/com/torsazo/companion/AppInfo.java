/*
 * Holds process-wide app metadata in static fields that init fills from the package manager,
 * manifest meta-data and DeviceIdProvider. init also decides whether this run follows an install
 * over an earlier version. It does so by comparing the current version code with the one stored in
 * default shared preferences on first launch.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import companion.misc.DeviceIdProvider;

/**
 * App信息
 */
public final class AppInfo {
    /**
     * 应用名称
     */
    public static final String APP_NAME = "Watchmaker助手";

    public static boolean IS_DEBUG;

    /**
     * 安装渠道
     */
    public static String INSTALL_CHANNEL;

    /**
     * 是否为覆盖安装
     */
    public static boolean COVER_INSTALL;

    /**
     * 记录app首次安装的版本号
     */
    public static final String KEY_APP_FIRST_INST_VER = "key_app_first_inst_ver";

    public static String DEVICE_ID;

    /**
     * 本应用的包名
     */
    public static String PACKAGE_NAME;

    /**
     * 应用的Code版本号
     */
    public static String VERSION_CODE;

    /**
     * 应用的名字版本号
     */
    public static String VERSION_NAME;

    /**
     * Set when the class is first loaded, not when init runs.
     */
    public static long START_TIME = System.currentTimeMillis();

    private AppInfo()
    {
    }

    private static boolean inited;

    /**
     * 初始化
     */
    public static void init(Context applicationContext)
    {
        if (inited)
        {
            return;
        }

        PackageInfo info = null;
        try
        {
            info = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e)
        {
        }
        // The install channel comes from a manifest meta-data entry. When that entry is absent,
        // INSTALL_CHANNEL keeps its earlier value, which is null by default.
        Object channelObject = info.applicationInfo.metaData != null ? info.applicationInfo.metaData.get("UMENG_CHANNEL") : null;

        if (channelObject != null)
        {
            INSTALL_CHANNEL = channelObject.toString();
        }

        DEVICE_ID = DeviceIdProvider.getDeviceId(applicationContext);

        PACKAGE_NAME = info.packageName;
        VERSION_CODE = String.valueOf(info.versionCode);
        VERSION_NAME = info.versionName;

        // Must come after the VERSION_CODE assignment, because isCoverInstall both stores and
        // compares that value.
        COVER_INSTALL = isCoverInstall(applicationContext);

    }


    /**
     * 检查应用是否为覆盖安装
     */
    private static boolean isCoverInstall(Context context)
    {
        // 应用为覆盖安装
        boolean isCover = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 获取记录下来的安装的版本
        String firstInstallVersion = sp.getString(KEY_APP_FIRST_INST_VER, null);
        // Example: a first launch with version code 100 stores "100" and returns false. After an
        // upgrade to 101, the stored "100" differs, so it returns true. The stored value is never
        // rewritten, so every later version also counts as a cover install.
        if (TextUtils.isEmpty(firstInstallVersion))
        {
            // 不存在，则说明为第一次安装，则记录下安装的版本号
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_APP_FIRST_INST_VER, VERSION_CODE);
            // apply writes asynchronously on API 9 and above; commit, the only option before that,
            // writes synchronously.
            if (Build.VERSION.SDK_INT >= 9)
            {
                editor.apply();
            } else
            {
                editor.commit();
            }
        } else 
        {
            if (!firstInstallVersion.equals(VERSION_CODE))
            {
                isCover = true;
            }
        }

        return isCover;
    }
}
