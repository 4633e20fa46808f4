/*
 * Appends timestamped log lines to size-limited rotating files under external storage at
 * mtklog/wearlog, in a subfolder named after the app package. The singleton formats each message
 * on the caller's thread and hands it to a single-thread executor, so file writes happen in
 * submission order away from the caller. Each write goes to the most recently modified file in the
 * folder, moving to the next numbered file once the line would push it past 1 MiB, and then
 * deletes the oldest files until at most eight remain.
 */
package com.torsazo.wear.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WearLogger {

    /**
     * Roll over when the current file plus the new line would exceed 1,048,576 bytes.
     */
    private static final long SIZE_PER_FILE = 1 * 1024 * 1024;
    private static final int LOG_FILE_COUNT = 8;
    /**
     * Indexes run 0 to 100 and then wrap to 0, so names range from log.000 to log.100.
     */
    private static final int MAX_FILE_INDEX = 100;
    /**
     * Set only if external storage was mounted when the class loaded; it is not rechecked
     * afterwards.
     */
    private static String LOG_DIR;
    private static WearLogger sInstance;
    private final Context mContext;
    private final Executor mFileExecutor;
    /**
     * Orders files oldest first by last-modified time; equal times compare as 0, and the stable
     * sorts used keep such files in their listed order.
     */
    private Comparator<File> mComparator = new Comparator<File>(){
        public int compare(File file, File newFile) {
            int ret = 0;
            if (file.lastModified() < newFile.lastModified()) {
                ret = -1;
            } else if (file.lastModified() > newFile.lastModified()) {
                ret = 1;
            }
            return ret;
        }
    };

    static {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            LOG_DIR = rootPath + "/mtklog/wearlog";
        }
    }

    private WearLogger(Context context) {
        mContext = context;
        // A single worker thread writes queued lines one at a time, in the order log submitted
        // them.
        mFileExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized so concurrent first calls create just one instance; the first caller's Context
     * is kept and later ones are ignored.
     */
    public static synchronized WearLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WearLogger(context);
        }
        return sInstance;
    }

    public void log(String tag, String format, Object... args) {
        log(tag, null ,format, args);
    }

    public void log(String tag, Throwable t, String format, Object... args) {
        // With no args the format string is used verbatim, so a % in it is not interpreted; with
        // args, String.format runs on the caller's thread and any format exception surfaces there.
        final String msg = (args == null || args.length == 0) ? format : String.format(
                format, args);
        final StringBuilder sb = new StringBuilder();
        // The timestamp is taken before queuing, so it records when log was called, not when the
        // line reaches the file.
        sb.append(currentTime()).append(" ");
        sb.append(tag).append(" ").append(msg);
        if (t != null) {
            sb.append("\n\t").append(Log.getStackTraceString(t));
        }
        // The line is finished before it is queued; the runnable only reads the completed
        // StringBuilder.
        mFileExecutor.execute(new Runnable() {
            public void run() {
                print(sb.toString());
            }
        });
    }

    /**
     * Opens the file in append mode for each line and closes it afterwards; an IOException is
     * swallowed, so a failed write drops the line.
     */
    private static void appendLine(File file, String content) {
        if (file == null || TextUtils.isEmpty(content)) {
            return;
        }
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            printWriter.println(content);
            printWriter.flush();
        } catch (IOException ioe) {
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    private File getLogFile(String folder, int index) {
        // Zero-padded to three digits: index 5 gives log.005, 100 gives log.100.
        String fileName = String.format("log.%03d", index);
        return new File(folder, fileName);
    }

    /**
     * A null file or any parse failure yields 0; a name without a dot is parsed whole, so only an
     * all-digit name gives a nonzero index.
     */
    private int getIndexOfFile(File file) {
        int index = 0;
        if (file != null) {
            try {
                // File names look like "log.003"; parse the part after the dot
                String name = file.getName();
                index = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
            } catch (Exception e) {}
        }
        return index;
    }

    /**
     * Picks the newest file by last-modified time, whatever its name; null when the folder is
     * empty or cannot be listed.
     */
    private File findLastestLogFile(String folder) {
        File file = null;
        File[] files = new File(folder).listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files, mComparator);
            file = files[files.length - 1];
        }
        return file;
    }

    /**
     * Null when the folder cannot be listed; the list from Arrays.asList is fixed-size and backed
     * by the array, which the sort reorders in place.
     */
    private List<File> findAllLogFile(String folder) {
        List<File> files = null;
        File[] allFiles = new File(folder).listFiles();
        if (allFiles != null) {
            files = Arrays.asList(allFiles);
            Collections.sort(files, mComparator);
        }
        return files;
    }

    final void print(String content) {
        String folderPath = LOG_DIR + File.separator + mContext.getPackageName();

        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(folderPath)
                || TextUtils.isEmpty(content)) {
            return;
        }

        // If mkdirs fails, the existence and writability checks below end the call instead of
        // letting the write throw.
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (!folder.exists()) {
            return;
        }
        if (!folder.canWrite()) {
            return;
        }

        // Measured in the platform default charset, the same one FileWriter writes with; the line
        // separator println adds is not counted.
        long contentSize = content.getBytes().length;

        File file = findLastestLogFile(folderPath);
        if (file == null) {
            file = getLogFile(folderPath, 0);
        }

        // Example: a 1,048,500-byte newest file plus a 100-byte line gives 1,048,600, over the
        // limit, so log.007 moves on to log.008, while log.100 wraps to log.000, which is appended
        // to if it still exists.
        if (file.length() + contentSize > SIZE_PER_FILE) {
            // The index comes from the newest file's name, so if that name does not parse, writing
            // moves on to log.001.
            int index = getIndexOfFile(file);
            index++;
            if (index > MAX_FILE_INDEX) {
                index = 0;
            }
            file = getLogFile(folderPath, index);
        }
        appendLine(file, content);

        // Delete the oldest files until at most LOG_FILE_COUNT remain
        List<File> files = findAllLogFile(folderPath);
        if (files != null) {
            int total = files.size();
            int size = total;
            while (size > LOG_FILE_COUNT) {
                // With the list sorted oldest first, total - size steps upward from position 0:
                // eleven files delete positions 0, 1 and 2, leaving eight.
                File removedFile = files.get(total - size);
                removedFile.delete();
                size--;
            }
        }

    }

    private String currentTime() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // among the threads that call log.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        return sFormat.format(now);
    }

}
