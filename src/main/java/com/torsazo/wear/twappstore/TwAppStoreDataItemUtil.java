package com.torsazo.wear.twappstore;

import android.net.Uri;

import com.torsazo.android.common.api.TorsazoApiClient;

import companion.misc.DataMapRequest;
import companion.misc.DataMap;
import companion.misc.SettingsStore;

/**
 * The watch's app-store items: one data item per phone package, at PATH_PREFIX + package name.
 */
public class TwAppStoreDataItemUtil {
    public static final String PATH_PREFIX = "/twappstore/package/";

    /** A package that went again before it was described (null) puts nothing. */
    public static void putDataItem(TorsazoApiClient client, CompanionPackage companionPackage) {
        if (companionPackage == null) {
            return;
        }
        DataMapRequest request = DataMapRequest.create(PATH_PREFIX + companionPackage.packageName);
        DataMap dataMap = request.getDataMap();
        dataMap.putString("package_name", companionPackage.packageName);
        dataMap.putString("label", companionPackage.label);
        dataMap.putInt("version_code", companionPackage.versionCode);
        dataMap.putString("version_name", companionPackage.versionName);
        dataMap.putBoolean("compat_mode", companionPackage.compatMode);
        SettingsStore.DATA_API.putDataItem(client, request.asRequest());
    }

    public static void deleteDataItem(TorsazoApiClient client, String packageName) {
        Uri uri = new Uri.Builder().scheme("wear").path(PATH_PREFIX + packageName).build();
        SettingsStore.DATA_API.deleteDataItems(client, uri);
    }
}
