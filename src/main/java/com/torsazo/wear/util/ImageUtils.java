package com.torsazo.wear.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for what goes to the watch.
 */
public class ImageUtils {

    /** The longest side of a contact photo on the watch, in pixels. */
    private static final int WATCH_HEAD_SIZE = 120;

    /**
     * A contact photo scaled down to fit WATCH_HEAD_SIZE, keeping its proportions; the same
     * bitmap when it already fits.
     */
    public static Bitmap compressForWatchHead(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= WATCH_HEAD_SIZE) {
            return bitmap;
        }
        float scale = (float) WATCH_HEAD_SIZE / longest;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The drawable's bitmap, or the drawable drawn at its intrinsic size (1 px where it has none);
     * null for null.
     */
    public static Bitmap createBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The picture at path decoded at the largest power-of-two reduction that still covers
     * width x height, so the bitmap is at most about twice that size; null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
