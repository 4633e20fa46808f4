package companion.misc;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * The file path behind a picked image's Uri.
 */
public class UriUtils {

    /**
     * The path of a file: Uri, of a media item (content://media/..., or a documents-provider image
     * or primary-storage document), or null when the Uri names no file.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] docId = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (docId.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return "primary".equalsIgnoreCase(docId[0])
                        ? new File(Environment.getExternalStorageDirectory(), docId[1]).getPath() : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "image".equals(docId[0])) {
                try {
                    return dataColumn(context, ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(docId[1])));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
        return dataColumn(context, uri);
    }

    private static String dataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger2.w("UriUtils", "No path for %s", e, uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
