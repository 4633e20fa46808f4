package com.torsazo.companion.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

/**
 * What the share sheet's WeChat, Weibo and QQ helpers share: the image to share, read from its
 * path, or a ShareException when it cannot be read.
 */
public class ChinaShareUtil {

    public static class ShareException extends Exception {
        public ShareException(String detailMessage) {
            super(detailMessage);
        }
    }

    /** The image file at path, when it is a readable, non-empty file. */
    public static File imageFile(String path) throws ShareException {
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead() || file.length() == 0) {
            throw new ShareException("Can't read the image to share: " + path);
        }
        return file;
    }

    /** The image at path, decoded. */
    public static Bitmap decodeImage(String path) throws ShareException {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile(path).getAbsolutePath());
        if (bitmap == null) {
            throw new ShareException("Can't decode the image to share: " + path);
        }
        return bitmap;
    }
}
