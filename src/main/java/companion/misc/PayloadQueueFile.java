package companion.misc;

import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

/**
 * The on-disk queue of the log pipeline (BufferedDispatcher): tape's QueueFile.
 */
public class PayloadQueueFile extends QueueFile {

    public PayloadQueueFile(File file) throws IOException {
        super(file);
    }
}
