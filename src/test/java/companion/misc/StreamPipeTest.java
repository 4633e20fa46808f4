package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/** One direction of the ADB bridge: AdbHubService copies with StreamPipe until the stream ends. */
@RunWith(RobolectricTestRunner.class)
public class StreamPipeTest {

    @Test
    public void copiesAStreamToItsEndThroughASmallBuffer() throws IOException {
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamPipe pipe = new StreamPipe("test", new byte[1024], new ByteArrayInputStream(data), out);
        try {
            pipe.transfer();
            fail("the end of the stream ends the pipe");
        } catch (EOFException expected) {
            // AdbHubService then closes both sides
        }
        assertArrayEquals(data, out.toByteArray());
    }
}
