package companion.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Bitmaps made for the screens' backgrounds.
 */
public class BitmapUtils {

    /**
     * The QR screen's background from a read camera frame: the frame scaled to the screen.
     *
     * @return null when no frame or screen size is there to make it from
     */
    public static Bitmap processScanBitmap(Context context, Bitmap frame) {
        if (context == null || frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(frame, metrics.widthPixels, metrics.heightPixels, true);
    }

    /**
     * The sign-in host's banner from the welcome picture in view: the picture scaled to the
     * screen, as processScanBitmap scales a frame.
     *
     * @return null when no picture or screen size is there to make it from
     */
    public static Bitmap createBackground(Context context, Bitmap picture) {
        return processScanBitmap(context, picture);
    }
}
