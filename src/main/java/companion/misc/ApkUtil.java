/*
 * Builds the set of package names of installed apps that lack the system flag. It asks
 * PackageManager for every installed package first. If that call throws, it runs the shell command
 * "pm list packages -e" instead and looks up each listed name one at a time. The fallback returns
 * whatever it has collected so far when it hits an error.
 */
package companion.misc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

public class ApkUtil {

    /**
     * 获取本机安装的所有非系统App
     */
    public static HashSet<String> getUserPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            HashSet<String> hs = new HashSet<>();
            for (PackageInfo p : packages) {
                // FLAG_SYSTEM is a single bit, so the masked value is either 0 or the flag itself;
                // only 0 passes, which keeps only non-system apps.
                if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    hs.add(p.packageName);
                }
            }
            return hs;
        } catch (Exception e) {
            Log.e("ApkUtil", "getAllLocalApps " + e);
            Log.d("ApkUtil", "getAllLocalApps run cmd");
            HashSet<String> hs = new HashSet<>();
            Process process = null;
            BufferedReader bs = null;
            try {
                // Each output line has the form "package:<name>"; only enabled packages are
                // listed.
                process = Runtime.getRuntime().exec("pm list packages -e");//只列出已启用的应用包名
                bs = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bs.readLine()) != null) {
                    // If a line has no ':', indexOf gives -1 and substring(0) keeps the whole line
                    // as the name.
                    int ps = line.indexOf(':');
                    // Any lookup failure, such as NameNotFoundException, escapes to the catch
                    // below and ends the loop, so the names added before it are still returned.
                    PackageInfo p = pm.getPackageInfo(line.substring(ps + 1), 0);//我们只需要这个包名，
                    if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        hs.add(p.packageName);
                    }
                }
                // The whole output has already been read at this point, so waiting for the process
                // to exit cannot stall on a full output pipe.
                process.waitFor();
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                // Closing the reader and destroying the process run on both the success and the
                // failure path, so no stream or child process is left open.
                if (bs != null)
                    try {
                        bs.close();
                    } catch (IOException es) {
                        es.printStackTrace();
                    }
                if (process != null)
                    process.destroy();
            }
            return hs;
        }
    }
}
