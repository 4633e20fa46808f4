package companion.misc;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands the phone's songs to the system media scanner, over one connection that opens on the first
 * scan and closes on stop.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private final Set<String> queued = new LinkedHashSet<>();
    private boolean stopped = false;

    public MediaScanner(Context context) {
        connection = new MediaScannerConnection(context.getApplicationContext(), this);
    }

    public synchronized void scan(List<StorageMusicItem> items) {
        if (stopped) {
            return;
        }
        for (StorageMusicItem item : items) {
            queued.add(item.path);
        }
        if (connection.isConnected()) {
            drain();
        } else {
            connection.connect();
        }
    }

    public synchronized void stop() {
        stopped = true;
        queued.clear();
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    @Override
    public synchronized void onMediaScannerConnected() {
        if (stopped) {
            connection.disconnect();
            return;
        }
        drain();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Logger.withTag("music.media.scanner").v("Scanned %s: %s", path, uri);
    }

    private void drain() {
        for (String path : queued) {
            connection.scanFile(path, null);
        }
        queued.clear();
    }
}
