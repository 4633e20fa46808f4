package companion.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * com.torsazo.wear.util.IoUtils under the name callers use, plus readBytes.
 */
public class IoUtils extends com.torsazo.wear.util.IoUtils {

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreams(in, out);
        return out.toByteArray();
    }
}
