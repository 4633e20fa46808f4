/*
 * Sets up log output for the app and trims old log files. When the class loads, logDir points at
 * companion/log on external storage, but only if that storage is mounted; otherwise it stays null.
 * initLogFile registers two log targets with the Logger3 base. It then starts a background thread
 * that keeps the 20 most recently modified files whose names start with "companion" and deletes
 * the rest.
 */
package companion.misc;

import android.os.Environment;

import com.torsazo.companion.CompanionApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class LogManager2 extends Logger3 {

    public static String logDir = null;

    static {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/log";
        }
    }

    public static void initLogFile(final String logPrefix) {
        addLogFile(AppPrefs.getLogDir(CompanionApplication.getInstance()));
        addLogFile(new LogFile(logDir, "companion", logPrefix));

        // keep only the 20 newest log files
        new Thread() {
            @Override
            public void run() {
                int max = 20;

                // With no mounted storage there is no directory to trim.
                if (logDir == null) {
                    return;
                }
                File dir = new File(logDir);
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("companion");
                    }
                });
                // listFiles returns null for a missing or unreadable directory, and 20 or fewer
                // files are all kept.
                if ((files == null) || (files.length <= max)) {
                    return;
                }

                // Sorting newest first puts the oldest files at index 20 and beyond; for example,
                // 25 files lose their 5 oldest.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object f1, Object f2) {
                        return compareFiles((File) f1, (File) f2);
                    }

                    public int compareFiles(File f1, File f2) {
                        if (f1.lastModified() > f2.lastModified()) {
                            return -1;
                        }
                        if (f1.lastModified() < f2.lastModified()) {
                            return 1;
                        }
                        return 0;
                    }
                });

                int count = files.length;
                for (int i = 20; i < count; ++i) {
                    files[i].delete();
                }
            }
        }.start();
    }

    public static void logMessage(String message) {
        // Every message goes out under the fixed tag "Torsazo".
        Logger3.log("Torsazo", message);
    }
}
