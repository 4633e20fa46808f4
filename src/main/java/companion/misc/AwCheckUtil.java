/*
 * Checks in the background whether every package returned by AwDownloadActivity.getAwPackages is
 * available. It then reports the result as an "aw_status" event through OldTracker, with status
 * "1" or "0".
 */
package companion.misc;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.torsazo.companion.AwDownloadActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.log.Properties;

public class AwCheckUtil {

    public static void checkAwStatus() {

        // The package checks run on AsyncTask's shared executor, so the calling thread is not
        // blocked by PackageManager queries.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = CompanionApplication.getInstance().getPackageManager();

                // Stops at the first package that is not available and reports "0" without
                // checking compat mode.
                for (String aw : AwDownloadActivity.getAwPackages(CompanionApplication.getInstance())) {
                    if (!AwDownloadActivity.isAvailable(pm, aw)) {
                        logAwStatus(false);
                        return;
                    }
                }
                // Reached only when every package is available; the reported status then follows
                // whether compat mode is enabled.
                logAwStatus(PackageUpdateService.isCompatModeEnabled());
            }

            private void logAwStatus(boolean isOpen) {
                Logger3.log("AWCheckUtil", "logAwStatus isOpen = " + isOpen);
                Properties properties = new Properties();
                // The tracker receives the status as the string "1" or "0".
                properties.put("status", isOpen ? "1" : "0");
                OldTracker.getInstance().trackClickWithProperties("aw_status", properties);
            }
        });

    }
}
