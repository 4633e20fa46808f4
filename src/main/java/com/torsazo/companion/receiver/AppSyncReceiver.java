/*
 * Reacts to package install, update, change and removal broadcasts in two independent passes over
 * the same intent. The first pass keeps a per-package data item in step through
 * TwAppStoreDataItemUtil. It deletes the item on a real removal and rebuilds it on a background
 * thread after a fresh install or a replacement; those packages are also passed to the calendar
 * blocker. The second pass filters the event and, when it counts as an install, change or removal,
 * forwards the unchanged intent to PackageUpdateService.
 */
package com.torsazo.companion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.twappstore.CompanionPackage;
import com.torsazo.wear.twappstore.TwAppStoreDataItemUtil;

import companion.misc.CompanionPackageFactory;
import companion.misc.LogManager2;

public class AppSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        LogManager2.debug("AppSyncReceiver", "onReceive %s", action);
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The package name is the scheme-specific part of the intent's data URI.
            final String packageName = intent.getData().getSchemeSpecificPart();
            boolean replacing =
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // EXTRA_REPLACING is true when a removal or addition is part of an update. An update
            // is therefore handled once, through ACTION_PACKAGE_REPLACED, instead of being treated
            // as a delete followed by an add.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
                TwAppStoreDataItemUtil.deleteDataItem(TorsazoClient.getInstance(), packageName);
            }

            if ((Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // Building the CompanionPackage queries the PackageManager, so it runs on
                // AsyncTask's background executor and not on the receiver's main thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        CompanionPackage companionPackage = CompanionPackageFactory.create(
                                context.getPackageManager(),
                                PackageUpdateService.isCompatModeEnabled(), packageName);
                        TwAppStoreDataItemUtil.putDataItem(TorsazoClient.getInstance(), companionPackage);
                    }
                });
                if (!TextUtils.isEmpty(packageName)) {
                    CalendarSyncIntentService.blockCalendarApps(context, packageName);
                }
            }
        }

        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean isReplacing =
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            PackageInfo packageInfo = null;

            // Only changed and added packages are looked up, because a removed package can no
            // longer be queried; removals skip this filter.
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {

                // ignore empty package name
                if (TextUtils.isEmpty(packageName)) {
                    // Returning here ends onReceive. Because this is the last block, the only
                    // thing skipped is the forwarding to PackageUpdateService.
                    return;
                }

                try {
                    packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    LogManager2.debug("AppSyncReceiver", "NameNotFoundException", e);
                }

                // ignore packages that cannot be found, system packages, packages without meta-data
                // and the Android Wear app
                if (packageInfo == null
                        || packageInfo.applicationInfo == null
                        || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                        || packageInfo.applicationInfo.metaData == null
                        ||"com.google.android.wearable.app".equals(packageName)
                        || "com.google.android.wearable.app.cn".equals(packageName)) {
                    return;
                }
            }

            // Example: an app update sends REMOVED with replacing, which gives 0 and forwards
            // nothing, then ADDED with replacing, which gives 2. A first install gives 1, an
            // uninstall gives 3 and a component change gives 2. Only non-zero values are
            // forwarded.
            int notificationType = 0;
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                notificationType = 2;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (!isReplacing) {
                    notificationType = 3;
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (!isReplacing) {
                    notificationType = 1;
                } else {
                    notificationType = 2;
                }
            }
            if (notificationType != 0) {
                // The original intent is retargeted, so the service receives the original action,
                // data and extras. The computed type only decides whether to forward; it is not
                // passed on.
                intent.setClass(context, PackageUpdateService.class);
                context.startService(intent);
            }
        }

    }
}
