package companion.misc;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plain file log: each call appends one line "time tag: message[ | throwable]" to
 * "<name>_<suffix>_<time>.log" under dir (see LogFile).
 */
public class FileLogger extends LogFile {

    public FileLogger(String dir, String name, String suffix) {
        super(dir, name, suffix);
    }

    public void log(String tag, String msg, Throwable tr) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        StringBuilder line = new StringBuilder(time).append(' ').append(tag).append(": ").append(msg);
        if (tr != null) {
            line.append(" | ").append(Log.getStackTraceString(tr).replace('\n', ' '));
        }
        append(line.toString());
    }
}
