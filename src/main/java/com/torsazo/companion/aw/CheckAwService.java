package com.torsazo.companion.aw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torsazo.companion.AwDownloadActivity;
import com.torsazo.companion.packagemanager.PackageUpdateService;

import companion.misc.Logger2;

/**
 * Works out whether the Android Wear compat mode is in force: an AW companion package is installed
 * and the compat flag item (/aw_compat/enable_compat_mode, which PackageUpdateService reads and
 * writes) is on. NService drops local-only notifications while it is, since the AW app bridges
 * them itself. Started on watch connect and when an AW package is removed.
 */
public class CheckAwService extends IntentService {
    private static final String TAG = "CheckAwService";
    private static final String[] AW_PACKAGES = {
            AwDownloadActivity.INTERNATION_AW, AwDownloadActivity.LOCAL_AW};

    public static volatile boolean awPending;

    public CheckAwService() {
        super(TAG);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, CheckAwService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag lookup blocks on the data layer, so it is asked only with an AW package present.
        awPending = isAwInstalled(getPackageManager()) && PackageUpdateService.isCompatModeEnabled();
        Logger2.logMessage(TAG, "aw compat mode pending: " + awPending);
    }

    private static boolean isAwInstalled(PackageManager pm) {
        for (String pkg : AW_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return false;
    }
}
