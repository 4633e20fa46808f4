package companion.misc;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps streams to close together (the socket streams of AdbHubService's bridge).
 */
public class StreamCloser {
    private final List<Closeable> closeables = new ArrayList<>();

    public synchronized void add(Closeable closeable) {
        if (closeable != null && !closeables.contains(closeable)) {
            closeables.add(closeable);
        }
    }

    /** Closes each stream once, ignoring close errors, and forgets them all. */
    public synchronized void closeAll() {
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w("StreamCloser", "close failed", e);
            }
        }
        closeables.clear();
    }
}
