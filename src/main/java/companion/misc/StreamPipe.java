package companion.misc;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream into another through a caller-given buffer (one direction of AdbHubService's
 * bridge).
 */
public class StreamPipe {
    private final String name;
    private final byte[] buffer;
    private final InputStream in;
    private final OutputStream out;

    public StreamPipe(String name, byte[] buffer, InputStream in, OutputStream out) {
        this.name = name;
        this.buffer = buffer;
        this.in = in;
        this.out = out;
    }

    /**
     * Copies until the end of the input, flushing each chunk. The end of the input is reported as
     * an EOFException, so that the caller's loop tears the bridge down instead of copying nothing
     * again and again.
     */
    public void transfer() throws IOException {
        int count;
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
            out.flush();
        }
        Log.d(name, "end of stream");
        throw new EOFException(name + ": end of stream");
    }
}
