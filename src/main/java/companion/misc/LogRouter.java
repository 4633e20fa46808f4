package companion.misc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands log lines to the sinks added at start (CompanionApplication forwards them to LogManager2).
 */
public class LogRouter {
    private static final List<Sink> sSinks = new CopyOnWriteArrayList<Sink>();

    public static void reset() {
        sSinks.clear();
    }

    public static void add(Sink sink) {
        if (sink != null) {
            sSinks.add(sink);
        }
    }

    public static void log(int priority, String tag, String msg, Throwable cause) {
        for (Sink sink : sSinks) {
            sink.log(priority, tag, msg, cause);
        }
    }

    public abstract static class Sink {
        protected abstract void log(int priority, String tag, String msg, Throwable cause);
    }
}
