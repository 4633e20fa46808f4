package companion.misc;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "<name>-<n>" that run at the given Android thread priority
 * (android.os.Process.THREAD_PRIORITY_*, e.g. -2 for foreground work).
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger(1);

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(priority);
                r.run();
            }
        }, name + "-" + count.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
