/*
 * Stores custom face pictures and sorts installed faces by package name. savePic decodes the
 * received image bytes and keeps the target file inside a fixed folder under the app's external
 * downloads directory. It writes the PNG only when no file of that name exists. The package checks
 * compare a component's package name with fixed strings.
 */
package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.torsazo.wear.watchface.WatchFaceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WatchFaceUtils {
    public static String getPicDirectory(Context context) {
        // The result ends in a slash, so callers append a file name directly.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/watchface_pic/";
    }

    public static void savePic(Context mContext, String name, byte[] bm) {
        if (bm != null) {
            Bitmap bitmap = decodeBitmap(bm);
            // Bytes that do not decode to a bitmap write nothing.
            if (bitmap == null) {
                return;
            }
            String fileName = getPicDirectory(mContext);
            File destFile = new File(fileName);
            //如果该文件夹不存在，则进行创建
            if (!destFile.exists()) {
                //创建文件夹
                destFile.mkdirs();
            }
            File file = new File(fileName + name);
            // The name comes from the incoming message; a name like ../x resolves outside the
            // folder and is rejected.
            if (!isInsideDirectory(destFile, file)) {
                return;
            }
            // An existing file is kept, so saving the same name twice leaves the first picture.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
                FileOutputStream  out = null;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder sharing the prefix, such as
            // watchface_pic2, from counting as inside.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be resolved counts as outside, which aborts the save.
            return false;
        }
    }
    public static Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = null;
        // An empty array returns null without calling the decoder, while a null array throws, so
        // savePic checks for null first.
        if (data.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }
    public static boolean isSpecialWatchFace(WatchFaceInfo info) {
        String name = "";
        // Without a component name the package counts as empty, which matches none of the names or
        // the prefix.
        if (info.mComponentName != null) {
            name = info.mComponentName.getPackageName();
        }
        if ("com.motorola.targetnotif".equals(name) || "com.lge.wearable.clock".equals(name)
                || "com.ustwo.ustwowatchfaces".equals(name)
                || "com.example.android.wearable.photoswatchface".equals(name)
                || name.startsWith(("com.torsazo"))
                ) {
            return true;
        }
        return false;
    }
    public static boolean isNotIosWatchFace(ComponentName component) {
        // component must be non-null; the result is false for one exact package name and true for
        // all others.
        String name = component.getPackageName();

        if ("com.torsazo.ticwear.watchface.ios".equals(name)
                ) {
            return false;
        }
        return true;
    }
}
