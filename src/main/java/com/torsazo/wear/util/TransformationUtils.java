package com.torsazo.wear.util;

import android.graphics.Bitmap;

/**
 * Bitmap sizing for what goes to the watch. Both keep proportions and never enlarge.
 */
public class TransformationUtils {

    /** Fits the longer side within size; null for null. */
    public static Bitmap fitToSize(int size, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return scaleDownBitmap(bitmap, size, size);
    }

    /** Shrinks to fit within maxWidth x maxHeight; a bitmap that fits is returned as it is. */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
