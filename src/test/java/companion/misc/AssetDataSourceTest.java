package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** An app asset streamed through a pipe, as PackageUpdateService hands it to the data layer. */
@RunWith(RobolectricTestRunner.class)
public class AssetDataSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePipeReadsBackTheAssetsBytes() throws IOException {
        ParcelFileDescriptor pipe = new AssetDataSource(app.getResources(), "vadconfig.zip").openPipe();
        byte[] expected = readAll(app.getAssets().open("vadconfig.zip"), -1);
        assertTrue(expected.length > 0);
        assertArrayEquals(expected, readAll(new ParcelFileDescriptor.AutoCloseInputStream(pipe), expected.length));
    }

    /**
     * Robolectric's pipe is a file that the writer thread fills, so the read side may meet its end
     * before the writer is done: with a size given, reading goes on (bounded) until it has that many.
     */
    private static byte[] readAll(InputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + 5000;
        int n;
        while ((n = in.read(buf)) > 0 || (out.size() < size && System.currentTimeMillis() < end)) {
            if (n > 0) {
                out.write(buf, 0, n);
            } else {
                Thread.yield();
            }
        }
        in.close();
        return out.toByteArray();
    }
}
