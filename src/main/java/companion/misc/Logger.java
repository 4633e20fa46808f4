package companion.misc;

import android.util.Log;

/**
 * Logger3 under this name, plus a tagged form: withTag(tag).d(format, args).
 */
public class Logger extends Logger3 {

    public static void debugFormat(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    public static class Tagged {
        private final String mTag;

        Tagged(String tag) {
            mTag = tag;
        }

        public void v(String format, Object... args) {
            write(Log.VERBOSE, mTag, format, null, args);
        }

        public void d(String format, Object... args) {
            write(Log.DEBUG, mTag, format, null, args);
        }

        public void i(String format, Object... args) {
            write(Log.INFO, mTag, format, null, args);
        }

        public void e(String format, Object... args) {
            write(Log.ERROR, mTag, format, null, args);
        }

        public void e(String format, Throwable t, Object... args) {
            write(Log.ERROR, mTag, format, t, args);
        }

        public void e(Throwable t, String format, Object... args) {
            write(Log.ERROR, mTag, format, t, args);
        }
    }
}
