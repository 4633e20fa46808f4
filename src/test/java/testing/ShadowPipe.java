package testing;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * ParcelFileDescriptor.createPipe as Android gives it: a read on the read side waits for the
 * writer, and ends when the write side is closed. Robolectric's own pipe is a plain file, so a
 * reader that comes before companion.misc.PipeWrapper's writer thread reads nothing. Here the two
 * sides are a named pipe (mkfifo). Applied to every test by src/test/resources/robolectric.properties
 * (shadows=).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowPipe extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = File.createTempFile("pipe", null);
        fifo.delete();
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed for " + fifo);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        try {
            // The write side opens first and read-write, so neither open waits for the other.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
        } finally {
            fifo.delete();
        }
    }
}
