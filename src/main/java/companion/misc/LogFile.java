package companion.misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A rotating log file under dir: lines go to "<name>[_<prefix>]_<time>[-<n>].log", and a new
 * file is started once the current one reaches MAX_SIZE. A null dir writes nothing.
 */
public class LogFile {
    private static final long MAX_SIZE = 1024 * 1024;

    private final String mDir;
    private final String mName;
    private final String mPrefix;
    private File mFile;

    public LogFile(String dir, String name, String prefix) {
        mDir = dir;
        mName = name;
        mPrefix = prefix;
    }

    public String getDir() {
        return mDir;
    }

    synchronized void append(String line) {
        if (mDir == null) {
            return;
        }
        if (mFile == null || mFile.length() >= MAX_SIZE) {
            File dir = new File(mDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            boolean noPrefix = mPrefix == null || mPrefix.isEmpty();
            String base = mName + (noPrefix ? "" : "_" + mPrefix) + "_" + time;
            mFile = new File(dir, base + ".log");
            // a file of the same millisecond that is already full gets a numbered successor
            for (int i = 1; mFile.length() >= MAX_SIZE; i++) {
                mFile = new File(dir, base + "-" + i + ".log");
            }
        }
        Writer writer = null;
        try {
            writer = new FileWriter(mFile, true);
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            // the line is lost; logging must not fail its caller
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes this file's series (names starting with name) from dir.
     */
    synchronized void clear() {
        File[] files = mDir == null ? null : new File(mDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(mName)) {
                file.delete();
            }
        }
        mFile = null;
    }
}
