/*
 * Reflects into a context's wrapped base object and replaces its preferences, files, database and
 * cache directory fields with subfolders of a directory under external storage, after deleting
 * whatever that directory already held. redirectStorage does the whole job and uses
 * deleteRecursively to empty the old tree first. It is called before code that uses those
 * directories, as TestWearableService does in onCreate before its superclass runs.
 */
package companion.misc;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;

public class AppDirRedirector {

    // Points the base context's data directories at a fresh folder on external storage.
    public static void redirectStorage(String rootDir, Context context) {
        try {
            // mBase is ContextWrapper's wrapped context; the object read here is the one whose
            // fields are overwritten below, so context must be a ContextWrapper, as a Service is.
            Field field1 = ContextWrapper.class.getDeclaredField("mBase");
            field1.setAccessible(true);
            Object base = field1.get(context);

            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + rootDir + "/";

            File d = new File(dir);
            // An existing tree is wiped, so each call starts from an empty folder and data from an
            // earlier run is lost.
            if (d.exists()) {
                deleteRecursively(d);
                Logger2.debug("change_dir", "remove the existing files");
            }

            // The mkdirs result is ignored, and subfolders such as shared_prefs are not created
            // here.
            d.mkdirs();

            // getDeclaredField looks only at the runtime class, not its superclasses; if a field
            // is missing, NoSuchFieldException jumps to the catch and the fields after it keep
            // their old values.
            Field field2 = base.getClass().getDeclaredField("mPreferencesDir");
            field2.setAccessible(true);

            field2.set(base, new File(dir + "shared_prefs"));

            Logger2.debug("change_dir", "preference: " + field2.get(base));

            Field field3 = base.getClass().getDeclaredField("mFilesDir");
            field3.setAccessible(true);

            field3.set(base, new File(dir + "files"));

            Logger2.debug("change_dir", "file: " + field3.get(base));

            Field field4 = base.getClass().getDeclaredField("mDatabasesDir");
            field4.setAccessible(true);

            field4.set(base, new File(dir + "database"));

            Logger2.debug("change_dir", "databse: " + field4.get(base));

            Field field5 = base.getClass().getDeclaredField("mCacheDir");
            field5.setAccessible(true);

            field5.set(base, new File(dir + "cache"));

            Logger2.debug("change_dir", "databse: " + field5.get(base));
        } catch (NoSuchFieldException e) {
            Logger2.debug("change_dir_error", "", e);
        } catch (IllegalArgumentException e) {
            Logger2.debug("change_dir_error", "", e);
        } catch (IllegalAccessException e) {
            Logger2.debug("change_dir_error", "", e);
        }
    }

    /**
     * Deletes depth-first: files directly, subdirectories by recursion, then the directory itself.
     * Only the final delete's result is returned, and failures on children are ignored; for a path
     * that does not exist it just returns what delete() gives.
     */
    private static boolean deleteRecursively(File directory) {
        if (!directory.exists()) {
            return directory.delete();
        }

        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }

        return directory.delete();
    }

}
