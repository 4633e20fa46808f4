package companion.misc;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Holds the application context and answers facts about this app and its process: the process
 * name and suffix, the installed version name and code. AppVersionInfo is the same class under
 * another name.
 */
public class AppContext {

    private static volatile Context sContext;

    /**
     * Keeps the application context of the given context.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * The application of this process; the context given to init where the process has none.
     */
    public static Context getContext() {
        Context context = ActivityThread.currentApplication();
        return context != null ? context : sContext;
    }

    /**
     * The name of the process this code runs in, e.g. "com.torsazo.companion" for the main
     * process and "com.torsazo.companion:push" for another one; null if it cannot be told.
     */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * "" for the main process (a name without ':'), else the part after the ':'.
     */
    public static String getProcessSuffix(String processName) {
        if (processName == null) {
            return "";
        }
        int index = processName.indexOf(':');
        return index < 0 ? "" : processName.substring(index + 1);
    }

    /**
     * The installed version name, or "" if the package lookup fails.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The installed version code, or 0 if the package lookup fails.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AppContext", "own package not found", e);
            return null;
        }
    }
}
