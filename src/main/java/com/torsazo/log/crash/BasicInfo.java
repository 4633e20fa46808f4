/*
 * Collects device and app identity into an insertion-ordered map and renders it as a text header
 * for crash reports. The constructor fills brand, model and product from Build, then package name
 * and version names from the PackageManager. Callers can add or drop entries, such as the
 * date-time key, before calling toString.
 */
package com.torsazo.log.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public class BasicInfo {
    private static final String KEY_BRAND = "Brand";
    private static final String KEY_MODEL = "Model";
    private static final String KEY_PRODUCT = "Product";
    private static final String KEY_PACKAGE_NAME = "Package";
    private static final String KEY_VERSION_NAME = "VerName";
    private static final String KEY_VERSION_CODE = "VerCode";
    public static final String KEY_DATE_TIME = "Dt&Tm";

    /**
     * A LinkedHashMap keeps insertion order, so the header lists device fields, then package
     * fields, then later additions. putInfo on an existing key replaces the value in its original
     * position.
     */
    private Map<String, String> mBasicInfo;

    public BasicInfo(Context context) {
        mBasicInfo = new LinkedHashMap<String, String>();
        mBasicInfo.put(KEY_BRAND, Build.BRAND);
        mBasicInfo.put(KEY_MODEL, Build.MODEL);
        mBasicInfo.put(KEY_PRODUCT, Build.PRODUCT);
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            mBasicInfo.put(KEY_PACKAGE_NAME, pi.packageName);
            mBasicInfo.put(KEY_VERSION_NAME, pi.versionName);
            mBasicInfo.put(KEY_VERSION_CODE, Integer.toString(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void putInfo(String key, String value) {
        mBasicInfo.put(key, value);
    }

    public void removeInfo(String key) {
        mBasicInfo.remove(key);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : mBasicInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Each entry becomes one line such as "[Model] value" followed by "\n", and a null
            // value prints as "null".
            sb.append("[").append(key).append("] ").append(value)
                    .append("\n");
        }
        return sb.toString();
    }
}
