/*
 * Mirrors wearable apps found on the phone into data items for the watch. Each intent runs in turn
 * on the IntentService worker thread, so the blocking await() calls run inline. Three routes lead
 * in: an explicit install of one package, a sync of all user packages against a colon-separated
 * list from the watch, and package added, changed or removed broadcasts. Installs go through
 * buildDataItem, which checks the app's meta-data and turns its wear XML into an "apk" asset under
 * a per-package path with status 0. Uninstalls write status 1 to the same path. A compat mode flag
 * kept in a data item decides whether apps that only declare the beta meta-data count.
 */
package com.torsazo.companion.packagemanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import companion.misc.ApkUtil;
import companion.misc.AssetDataSource;
import companion.misc.ConnectedResult;
import companion.misc.DataApi;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.LogManager2;
import companion.misc.PackagePath;
import companion.misc.PutDataRequestBuilder;
import companion.misc.RawResourceDataSource;
import companion.misc.SettingsStore;
import companion.misc.DeviceUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageUpdateService extends IntentService {

    public PackageUpdateService() {
        // The name labels the worker thread.
        super("PackageUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The two custom actions are checked first; any other action goes to handlePackageEvent,
        // which ignores actions it does not know.
        String action = intent.getAction();
        LogManager2.log("WearPackageUpdate", "onHandleIntent action = %s", action);
        if ("com.torsazo.companion.INSTALL_PACKAGE".equals(action)) {
            String packageName = intent.getStringExtra("package_name");
            // Compat mode is read again on every install request, a blocking round trip to the
            // data layer.
            boolean enableCompatMode = PackageUpdateService.isCompatModeEnabled();
            installPackage(packageName, enableCompatMode);
        } else if ("com.torsazo.companion.SYNC_PACKAGE".equals(action)) {
            syncPackages(intent);
        } else {
            handlePackageEvent(intent);
        }
    }

    /**
     * Checks for installation requirements and sends an installation request if all requirements are met.
     *
     * @return true whenever the package installation succeeded or did not request new installation
     * false to indicate failure to install.
     */
    private boolean installPackage(String packageName, boolean enableCompatMode) {
        LogManager2.log("WearPackageUpdate",
                "try install app packageName = %s, enableCompatMode = %b", packageName,
                enableCompatMode);

        // These three packages are never mirrored; returning true reports that there was nothing
        // to install.
        if (("com.google.android.wearable.app.cn".equals(packageName)
                || "com.google.android.wearable.app".equals(packageName)
                || "com.google.android.apps.fitness".equals(packageName))) {
            return true;
        }

        // A null builder means the app is not wearable or its resources or XML could not be read;
        // both count as success.
        PutDataRequestBuilder dataItemRequestBuilder = buildDataItem(packageName, enableCompatMode);
        if (dataItemRequestBuilder == null) {
            return true; // no need to install
        }
        DataMap wearables = dataItemRequestBuilder.getDataMap().getDataMap("wearables");
        // The map holds an entry only when an asset was built from the XML, so an app without a
        // usable apk entry writes nothing and still reports success.
        if (wearables.size() > 0) {
            LogManager2.log("WearPackageUpdate", "success install app %s", packageName);
            DataApi.DataItemResult result =
                    SettingsStore.dataApi
                            .putDataItem(TorsazoClient.getInstance(),
                                    dataItemRequestBuilder.asPutDataRequest().build()).await();
            // Only this put of the status-0 item can make the method return false.
            return result.getStatus().isSuccess();
        }
        return true;
    }

    /**
     * Decides whether an app declaring only the beta wear XML may use it. With the first companion
     * package installed, the component check below decides. With neither companion installed,
     * DeviceUtils.isOverseas decides. With only the second companion installed, the answer is
     * true.
     */
    private static boolean shouldUseCompatMode(
            String packageName, PackageManager packageManager) {
        try {
            Bundle metaData = packageManager
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (isPackageInstalled("com.google.android.wearable.app.cn", packageManager)) {
                // Not usable in compat mode if it declares a Play services version, lacks the
                // local edition compatibility entry and has at least one component.
                if (metaData.containsKey("com.google.android.gms.version")
                        && !metaData.containsKey(
                        "com.google.android.wearable.local_edition_compatible")
                        && (packageManager
                        .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                        .activities != null
                        || packageManager
                        .getPackageInfo(packageName, PackageManager.GET_SERVICES).services
                        != null
                        || packageManager
                        .getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
                        != null
                        || packageManager
                        .getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers
                        != null)) {
                    return false;
                }
            } else if (!isPackageInstalled("com.google.android.wearable.app", packageManager)) {
                return DeviceUtils.isOverseas(CompanionApplication.getInstance());
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof TransactionTooLargeException) {
                return false;
            }
            throw e;
        }
        // Reached when the first companion is installed and the app passes the check, or when only
        // the second companion is installed.
        return true;
    }

    /**
     * Writes a status-1 item at the same path installs use, with the package mapped to an empty
     * map under "wearables" and no fingerprint or asset.
     */
    private boolean uninstallPackage(String packageName) {
        LogManager2.log("WearPackageUpdate", "uninstall app %s", packageName);
        PutDataRequestBuilder dataItemRequestBuilder =
                PutDataRequestBuilder.create(PackagePath.buildPath(packageName));
        // As with every builder here, prepare() runs before the data map is filled.
        dataItemRequestBuilder.prepare();
        DataMap dataMap = dataItemRequestBuilder.getDataMap();

        dataMap.putInt("status", 1);
        DataMap wearables = new DataMap();
        dataMap.putDataMap("wearables", wearables);
        wearables.putDataMap(packageName, new DataMap());
        DataApi.DataItemResult result =
                SettingsStore.dataApi
                        .putDataItem(TorsazoClient.getInstance(),
                                dataItemRequestBuilder.asPutDataRequest().build()).await();
        return result.getStatus().isSuccess();
    }

    /**
     * Check if the given package is eligible to be installed on the watch. Then build the data item
     * request hold the apk.
     */
    public PutDataRequestBuilder buildDataItem(String packageName, boolean enableCompatMode) {
        PackageManager packageManager = CompanionApplication.getInstance().getPackageManager();

        // Check if the app is a wear app.
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA
                            | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            LogManager2.log("WearPackageUpdate",
                    "NameNotFoundException when get package info.", e);
        }
        // Missing package info or meta-data is treated the same as a non-wearable app.
        if (packageInfo == null || packageInfo.applicationInfo == null ||
                packageInfo.applicationInfo.metaData == null) {
            return null; /* Not a wearable app. */
        }
        // Bundle.getInt returns 0 for a missing key, so 0 means the app does not declare that XML
        // resource.
        int tic_wear_xml =
                packageInfo.applicationInfo.metaData.getInt("com.torsazo.ticwear.app");
        int beta_xml =
                packageInfo.applicationInfo.metaData.getInt("com.google.android.wearable.beta.app");
        // The beta XML is used only when there is no ticwear XML, compat is on and
        // shouldUseCompatMode agrees; the && order keeps that method's package queries from
        // running otherwise.
        boolean use_beta_xml = tic_wear_xml == 0 && beta_xml != 0 && enableCompatMode
                && shouldUseCompatMode(packageName, packageManager);
        if (tic_wear_xml == 0 && !use_beta_xml) {
            return null; /* Not a wearable app. */
        }

        // The ticwear resource wins when both are declared, whatever the compat setting.
        int xml_resource = tic_wear_xml != 0 ? tic_wear_xml : beta_xml;

        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(packageInfo.applicationInfo);
            if (resources == null) {
                LogManager2.error("WearPackageUpdate", "Resource is null.");
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogManager2.log("WearPackageUpdate",
                    "Error when get resources from application", e);
            return null;
        }
        XmlResourceParser parser;
        try {
            // Any exception from getXml, such as an unknown resource id, aborts the build with
            // null.
            parser = resources.getXml(xml_resource);
        } catch (Exception e) {
            LogManager2.log("WearPackageUpdate", "Error when get xml from resource.", e);
            return null;
        }

        PutDataRequestBuilder dataItemRequestBuilder =
                PutDataRequestBuilder.create(PackagePath.buildPath(packageName));
        dataItemRequestBuilder.prepare();

        // Status 0 marks an install request; the fingerprint changes whenever the version code or
        // the last update time changes.
        dataItemRequestBuilder.getDataMap().putInt("status", 0);
        dataItemRequestBuilder.getDataMap().putString("fingerprint",
                buildFingerprint(packageInfo));

        DataMap wearables = new DataMap();
        dataItemRequestBuilder.getDataMap().putDataMap("wearables", wearables);

        int event = 0;
        String tag = null;
        String path = null;
        String rawPathResId = null;
        String originalPackageName = null;
        String pkg = null;

        // Each pass advances the parser once. START_TAG records the current tag name, TEXT under
        // path, rawPathResId or originalPackageName stores that value, and END_TAG turns a stored
        // path or raw id into an asset.
        while (true) {
            try {
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                event = parser.getEventType();
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("wearableApp".equals(tag)) {
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            if ("package".equals(
                                    parser.getAttributeName(i))) {
                                pkg = parser.getAttributeValue(i);
                            }
                        }
                        // If package is not found, raise exception
                        if (pkg == null) {
                            // Thrown so that the catch below aborts the build, since pkg is still
                            // null while the tag is wearableApp.
                            throw new XmlPullParserException(
                                    "in the tag \"wearableApp\" not find the \"package\"");
                        }
                    }
                }
            } catch (Exception e) {
                LogManager2.log("WearPackageUpdate", "Error when parse xml.", e);
                // Other parse errors are only logged, and the loop goes on with the next event.
                if (pkg == null && "wearableApp".equals(tag)) {
                    parser.close();
                    return null;
                }
            }

            // tag keeps the name of the most recent start tag, so text is stored for whichever of
            // the three tags opened last.
            if (event == XmlPullParser.TEXT && tag != null) {

                if ("path".equals(tag)) {
                    path = parser.getText();
                } else if ("rawPathResId".equals(tag)) {
                    rawPathResId = parser.getText();
                } else if ("originalPackageName".equals(tag)) {
                    originalPackageName = parser.getText();
                }
            }

            if (event == XmlPullParser.END_TAG) {
                Asset asset = null;
                // path is checked first and wins when both are set; each value is cleared after
                // use so a later end tag does not rebuild the same asset.
                if (path != null) {
                    try {
                        AssetDataSource assetDataSource = new AssetDataSource(resources, path);
                        asset = Asset.createFromFd(assetDataSource.openPipe());
                    } catch (IOException e) {
                        LogManager2.log("WearPackageUpdate",
                                "IOException when create asset from fd.", e);
                    }
                    path = null;
                } else if (rawPathResId != null) {
                    try {
                        RawResourceDataSource rawResourceDataSource =
                                new RawResourceDataSource(resources, packageName,
                                        originalPackageName, rawPathResId);
                        asset = Asset.createFromFd(rawResourceDataSource.openPipe());
                    } catch (IOException | Resources.NotFoundException e) {
                        LogManager2.log("WearPackageUpdate",
                                (e instanceof IOException ? "IOException" : "NotFoundException")
                                        + "IOException when create asset from fd.", e);
                    }
                    rawPathResId = null;
                }

                if (asset != null) {
                    DataMap componentMap = new DataMap();
                    componentMap.putAsset("apk", asset);
                    // Stored under the phone package name with key "apk"; a later asset replaces
                    // an earlier one, so the map holds at most one entry.
                    wearables.putDataMap(packageName, componentMap);
                }
            }
        }
        // The parser is also closed on the abort path above, but not when an exception returns
        // earlier.
        parser.close();
        return dataItemRequestBuilder;
    }

    /**
     * Joins version code and last update time, e.g. 12 and 1000 give "12|1000".
     */
    private String buildFingerprint(PackageInfo packageInfo) {
        return String
                .format("%d|%d", packageInfo.versionCode, packageInfo.lastUpdateTime);
    }

    /**
     * Installs every wearable app found on the phone and, outside compat mode, uninstalls the
     * listed watch apps that only declare the Google wear resource.
     */
    private void syncPackages(Intent intent) {
        // Pattern.quote below makes the split literal: "a:b:c" yields a, b and c.
        String splitChar = ":";
        String watch_app_list = intent.getStringExtra("watch_app_list");
        boolean enableCompatMode = PackageUpdateService.isCompatModeEnabled();

        Set<String> phone_watch_app_list = new HashSet<>();
        Set<String> watch_app_need_uninstall = new HashSet<>();

        Set<String> packages = ApkUtil.getUserPackages(getApplicationContext());
        for (String appid : packages) {
            // Packages that cannot be found or have no meta-data are skipped.
            Bundle metaData = getAppMetaData(appid, this);
            if (metaData == null) {
                continue;
            }
            int torsazoAppResourceId =
                    metaData.getInt("com.torsazo.ticwear.app");
            int gwearAppResourceId =
                    metaData.getInt("com.google.android.wearable.beta.app");

            // Eligible for install: a ticwear XML, or a beta XML while compat mode is on.
            if (torsazoAppResourceId != 0 || (gwearAppResourceId != 0 && enableCompatMode)) {
                phone_watch_app_list.add(appid);
            }
            // Beta-only apps become uninstall candidates whatever the compat setting; the
            // candidates are used only when compat is off.
            if (gwearAppResourceId != 0 && torsazoAppResourceId == 0) {
                watch_app_need_uninstall.add(appid);
            }
        }

        for (String packageName : phone_watch_app_list) {
            // A failure is only logged, and the loop continues with the other packages.
            if (!installPackage(packageName, enableCompatMode)) {
                LogManager2.log("WearPackageUpdate",
                        "install failed for package %s", packageName);
            }
        }

        // Example: list "a:b", candidates {b}, compat off: only b gets a status-1 item. An empty
        // or missing list skips this step.
        if (!TextUtils.isEmpty(watch_app_list) && !enableCompatMode) {
            String[] watch_apps = watch_app_list.split(Pattern.quote(splitChar));
            for(String appid : watch_apps) {
                if (!watch_app_need_uninstall.contains(appid)) {
                    continue;
                }
                if (!uninstallPackage(appid)) {
                    LogManager2.log("WearPackageUpdate",
                            "uninstallApp failed for package %s", appid);
                }
            }
        }
    }

    private void handlePackageEvent(Intent intent) {

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            // The broadcast data is a package URI such as "package:com.example.app", whose
            // scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            installPackage(packageName, PackageUpdateService.isCompatModeEnabled());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getData().getSchemeSpecificPart();
            uninstallPackage(packageName);
        }
    }

    // this method use to check whether this is an compatible mode or not.
    public static boolean isCompatModeEnabled() {
        // Blocks twice, first for the local node and then for the data item; any failed call or a
        // missing item gives false.
        ConnectedResult.NodeResult localNodeResult =
                SettingsStore.nodeApi.getLocalNode(TorsazoClient.getInstance()).await();
        if (!localNodeResult.getStatus().isSuccess()) {
            return false;
        }
        String nodeId = localNodeResult.getNode().getId();
        Uri dataItemUri = new Uri.Builder()
                .scheme("wear")
                .authority(nodeId)
                .path("/aw_compat/enable_compat_mode")
                .build();
        DataApi.DataItemResult dataItemResult =
                SettingsStore.dataApi.getDataItem(TorsazoClient.getInstance(), dataItemUri).await();
        if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
            DataMap dataMap = DataMapItem.fromDataItem(dataItemResult.getDataItem()).getDataMap();
            return dataMap.getBoolean("enable_compat_mode");
        } else {
            return false;
        }
    }

    /**
     * Writes the same path and key that isCompatModeEnabled reads. The PendingResult is returned
     * without awaiting, so the caller decides whether to block.
     */
    public static PendingResult<DataApi.DataItemResult> setCompatMode(boolean enable) {
        PutDataRequestBuilder builder = PutDataRequestBuilder.create("/aw_compat/enable_compat_mode");
        builder.prepare();
        builder.getDataMap().putBoolean("enable_compat_mode", enable);
        return SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(),
                builder.asPutDataRequest().build());
    }

    /**
     * Returns null for a missing package or missing meta-data; syncPackages uses null to skip the
     * package.
     */
    private static Bundle getAppMetaData(String appid, Context mContext) {
        Bundle metaData = null;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm
                    .getPackageInfo(appid, PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null && packageInfo.applicationInfo != null &&
                packageInfo.applicationInfo.metaData != null) {
            metaData = packageInfo.applicationInfo.metaData;
        }
        return metaData;
    }

    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Only whether the lookup throws matters; the returned info and the flag are unused.
            packageManager.getPackageInfo(
                    packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
