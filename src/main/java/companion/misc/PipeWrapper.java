/*
 * Turns an InputStream into the read end of an OS pipe, so that the data can be handed out as a
 * ParcelFileDescriptor. The constructor creates the pipe. getReadSide starts a thread that copies
 * the source into the write end and returns the read end at once. If the pipe cannot be created,
 * both ends stay null and getReadSide returns null.
 */
package companion.misc;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class PipeWrapper {
    private final InputStream source;
    private ParcelFileDescriptor readEnd;
    private ParcelFileDescriptor writeEnd;

    public PipeWrapper(InputStream source) {
        if (source == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }

        this.source = source;

        ParcelFileDescriptor[] fds = null;
        try {
            fds = ParcelFileDescriptor.createPipe();
            if (fds == null) {
                readEnd = null;
                writeEnd = null;
                return;
            }
        } catch (IOException e) {
            Log.e("FdWrapper", "create a pipe fail ", e);
            readEnd = null;
            writeEnd = null;
            return;
        }

        // createPipe returns the read side at index 0 and the write side at index 1.
        readEnd = fds[0];
        writeEnd = fds[1];
    }

    public ParcelFileDescriptor getReadSide() {
        // Each call starts a new copying thread on the same source and write end, so call it once
        // per instance.
        new Thread() {
            @Override
            public void run() {
                if (writeEnd == null) {
                    return;
                }
                // Closing this stream also closes the write descriptor, and that is what gives the
                // reader end-of-file.
                final ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                        new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd);
                try {
                    final byte[] buf = new byte[4096];
                    int count;
                    // read returns -1 at the end of the stream, which ends the loop; each chunk is
                    // at most 4096 bytes.
                    while ((count = source.read(buf, 0, buf.length)) > 0) {
                        outputStream.write(buf, 0, count);
                    }
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e("FdWrapper", "write to pipe fail ", e);
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        // Returned before the copy finishes; a reader blocks until data or end-of-file arrives.
        return readEnd;
    }
}
