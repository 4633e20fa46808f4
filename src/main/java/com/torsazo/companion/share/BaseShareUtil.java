/*
 * Shared base for share helpers. It keeps the application context and a weak handle on the
 * starting activity, decodes images scaled to two thirds of the screen, and can frame a share
 * image on a background before saving it as JPEG. The activity is reached only through the weak
 * reference, so finishing it does nothing once it is gone. The static helpers open
 * WXEntryActivity, either bare or with link, title, description and image resource as extras.
 */
package com.torsazo.companion.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.companion.wxapi.WXEntryActivity;
import com.torsazo.wear.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import mms.AppPrefs;
import mms.BitmapUtils;
import mms.DefaultShareCallback;
import companion.misc.Logger;
import mms.ShareCallback;

public abstract class BaseShareUtil {
    public final Context applicationContext;
    public final WeakReference<Activity> activityReference;
    public ShareCallback shareCallback;

    public BaseShareUtil(Activity activity) {
        // The application context is kept strongly; the activity is held weakly so this helper
        // does not keep a finished screen in memory.
        applicationContext = activity.getApplicationContext();
        activityReference = new WeakReference<>(activity);
        shareCallback = new DefaultShareCallback(this);
    }

    /**
     * 判断链接地址是否合法
     *
     * @param url url
     * @return 是否为 http 或 https 链接
     */
    public boolean isHttpUrl(String url) {
        // Returns false for null or empty input, since TextUtils.isEmpty treats both as empty.
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"));
    }

    private int getShareImageWidth() {
        // Two thirds of the screen width in pixels, truncated by the int cast; a 1080 px wide
        // screen gives 720.
        return (int) (applicationContext.getResources().getDisplayMetrics().widthPixels * 0.6666667f);
    }

    private int getShareImageHeight() {
        return (int) (applicationContext.getResources().getDisplayMetrics().heightPixels * 0.6666667f);
    }

    /**
     * 采样解码图片
     */
    public Bitmap decodeFileBitmap(String fileName) {
        // Bounded by two thirds of the screen in each dimension, so large files are sampled down
        // rather than decoded at full size.
        return ImageUtils.decodeSampledBitmapFromFile(fileName, getShareImageWidth(),
                getShareImageHeight());
    }

    /**
     * 采样解码InputStream图片
     */
    public Bitmap decodeStreamBitmap(InputStream inputStream) {
        return ImageUtils.decodeSampledBitmapFromStream(inputStream, getShareImageWidth(),
                getShareImageHeight());
    }

    public void finishActivity() {
        // The reference may already be cleared, in which case nothing is finished.
        Activity activity = activityReference.get();
        if (activity != null) {
            activity.finish();
        }
    }

    public static class ShareException extends Exception {
        public ShareException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static File getShareImageFile(Context context) {
        // The name is fixed, so each call yields the same file in the external cache and a new
        // share image replaces the previous one.
        return new File(context.getExternalCacheDir(), "share.jpg");
    }

    private static boolean isSize400(int width, int height) {
        return width == 400 && height == 400;
    }

    private static boolean isSize320(int width, int height) {
        return width == 320 && height == 320;
    }

    /**
     * Picks a frame by exact size: 400 by 400 gets share_bg, 320 by 320 gets one of three wrappers
     * chosen from the stored share path, and any other size gets null, meaning no frame.
     */
    private static Bitmap getBackgroundBitmap(Context context, int width, int height) {
        String path = AppPrefs.getSharePath(context);
        if (isSize400(width, height)) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.share_bg);
        } else if (isSize320(width, height)) {
            return BitmapUtils.isStyleOne(path)
                    ? BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_wrapper_black)
                    : BitmapUtils.isStyleTwo(path)
                            ? BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_wrapper_blue)
                            : BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_wrapper_orange);
        }
        return null;
    }

    public static boolean saveImageWithBackground(Context context, @NonNull Bitmap bitmap, File newFile) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmp = getBackgroundBitmap(context, width, height);
        if (bmp != null) {
            // The result takes the background's size and config, and the picture is drawn on top
            // of it.
            Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            Canvas canvas = new Canvas(newBmp);
            canvas.drawBitmap(bmp, 0, 0, null);
            // Fixed offsets place the picture inside its frame: a 400 by 400 picture at x 160, y
            // 300, a 320 by 320 one at x 90, y 140.
            if (isSize400(width, height)) {
                canvas.drawBitmap(bitmap, 160, 300, null);
            } else {
                canvas.drawBitmap(bitmap, 90, 140, null);
            }
            // Only the background is recycled; the caller's bitmap is left alone, and from here on
            // the composed bitmap is what gets written.
            bmp.recycle();
            bitmap = newBmp;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(newFile);
            // The finally block closes the stream before true is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        } catch (FileNotFoundException e) {
            // A file that cannot be opened ends here, and the method returns false.
            Logger.error("ShareUtil", "addImageBackground:", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("ShareUtil", "addImageBackground:", e);
                }
            }
        }
        return false;
    }

    public static void startWxEntryActivity(Context context) {
        context.startActivity(new Intent(context, WXEntryActivity.class));
    }

    public static void startWxShare(Context context, String url, String title, String description, int resId) {
        // Nothing is started when url or title is empty; description may be empty and is passed as
        // is.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
            Intent intent = new Intent(context, WXEntryActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_description", description);
            intent.putExtra("extra_image_res", resId);
            context.startActivity(intent);
        }
    }
}
