/*
 * Caches pop ad images on external storage. preloadImages walks the list on a new thread.
 * loadImage skips any PopResponse whose file already exists and otherwise queues a Volley image
 * request through the AdDataProvider. The response is written as a PNG under companion/AD. Each
 * file is named by PopResponse.hashCode, so isImageCached, saveImage and getImagePath all derive
 * the same path from the same fields.
 */
package companion.misc;

import android.graphics.Bitmap;
import android.os.Environment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * load images from the url, then cache them to storage
 */
public class ImageLoadUtil {
    private static final String TAG = "ImageLoadUtil";
    private static final String TAG_CACHE = "ImageLoadUtil";

    /**
     * preload the pops' images
     */
    public static void preloadImages(final List<PopResponse> popResponses) {
        // The lock is held only while the thread is started, not while the images load.
        synchronized (TAG_CACHE) {
            if (popResponses == null) {
                return;
            }

            // Each item is handed to loadImage on this thread, while the downloads themselves run
            // on the provider's request queue.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (PopResponse pop : popResponses) {
                        loadImage(pop);
                    }
                }
            }).start();
        }
    }

    /**
     * load the pop's image unless it is already cached
     */
    public static void loadImage(final PopResponse popResponse) {

        // Also reports not cached whenever external storage is not mounted, so the image is then
        // requested again.
        if (isImageCached(popResponse)) {
            return;
        }

        Logger.debug(TAG, "start load image: " + popResponse.imageUrl);

        // A max width and height of 0 tell Volley to keep the decoded size with no downscaling.
        ImageRequest request = new ImageRequest(popResponse.imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                saveImage(response, popResponse);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "caching image error: " + popResponse.title + " " + popResponse.imageUrl, error);
            }
        });
        // Needs a provider already set in AdManager.
        AdManager.getProvider().addRequest(request);
    }

    /**
     * check if the image is cached
     */
    public static boolean isImageCached(PopResponse popResponse) {
        boolean isCached = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//see if sd card is available
            // A negative hashCode gives a file name with a minus sign, such as companion/AD/-1234
            // under the storage root.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/" + popResponse.hashCode();
            File file = new File(path);
            isCached = file.exists();
        }

        return isCached;
    }

    /**
     * Does nothing when storage is not mounted, so the downloaded bitmap is dropped.
     */
    private static void saveImage(Bitmap bitmap, final PopResponse popResponse) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//see if sd card is available
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, String.valueOf(popResponse.hashCode()));
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                Logger.error(TAG, "bitMap io error", e);
            } finally {
                // Closed in finally whether or not compression succeeded.
                IoUtils.closeQuietly(fos);
            }

        }
    }

    public static String getImagePath(PopResponse popResponse) {
        // Builds the same path as isImageCached, but does not check that storage is mounted or
        // that the file exists.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/" + String.valueOf(popResponse.hashCode());
    }
}
