package com.torsazo.companion.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's DownloadManager, whose rows also give the local file name (its own cursor does
 * not), and the system's download provider for a test: complete(id) fetches the request's URL,
 * writes its destination and broadcasts ACTION_DOWNLOAD_COMPLETE. Ids start at 1, as the
 * provider's row ids do. Its Request takes any public
 * directory, as the platform does for an app of targetSdkVersion 28 on legacy external storage
 * (Robolectric's takes only the standard ones).
 */
@Implements(DownloadManager.class)
public class DownloadProvider extends ShadowDownloadManager {

    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowRequest {
        @RealObject
        private DownloadManager.Request real;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The platform's public directory is this one under the external storage directory
            // (Robolectric roots the two apart).
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir);
            }
            return real.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(dir), subPath));
        }
    }

    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // The provider's ids are row ids, from 1 (Robolectric's count from 0).
        synchronized (ShadowDownloadManager.class) {
            if (ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter") < 0) {
                ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
            }
        }
        long id = super.enqueue(request);
        // Queued, as the provider reports a new request.
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        Map<Long, DownloadManager.Request> requests =
                ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<Long, DownloadManager.Request> entry : requests.entrySet()) {
            if (ids != null && !contains(ids, entry.getKey())) {
                continue;
            }
            ShadowRequest request = Shadow.extract(entry.getValue());
            cursor.addRow(new Object[]{entry.getKey(), request.getStatus(), 0,
                    request.getDestination().getPath(), String.valueOf(request.getDescription()),
                    request.getTotalSize(), request.getBytesSoFar()});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }

    /** The id of the latest request. */
    public static long lastId() {
        Map<Long, DownloadManager.Request> requests =
                ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        long last = -1;
        for (long id : requests.keySet()) {
            last = Math.max(last, id);
        }
        return last;
    }

    public static ShadowRequest request(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
    }

    /**
     * Downloads request id as the system would, and tells the app it is done.
     */
    public static void complete(Context context, long id) throws IOException {
        ShadowRequest request = request(context, id);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        File destination = new File(request.getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(destination)) {
            body.writeTo(out);
        }
        request.setTotalSize(body.size());
        request.setBytesSoFar(body.size());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
