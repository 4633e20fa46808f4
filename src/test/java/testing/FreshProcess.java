package testing;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.TransmitionClient;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

import companion.misc.CompanionTracker;
import companion.misc.ContactCallsMonitor;
import companion.misc.LogManager;
import companion.misc.Logger3;
import companion.misc.OldTracker;

/**
 * Robolectric creates the manifest's CompanionApplication for every test, in one JVM; a device
 * starts it once per process. Before each test's application is made, this plugin (registered in
 * src/test/resources/META-INF/services) gives the start the process it would find on a device: the
 * singletons that the start makes or initializes once per process (the trackers, the contacts
 * monitor, the wearable client, the watch link's TransmitionClient, the registered log files, the node service's queue writer) are not there yet, and the logger logs at its default level (the
 * start's developer-mode listener sets it from the settings). The start installs the app's crash
 * handler (com.torsazo.log.crash.CrashHandler), which ends the process on an uncaught exception:
 * here the process is the test JVM, so that exit throws instead, and the exception is reported as
 * the JVM reports an uncaught one.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    private static boolean exitGuarded;

    @Override
    public void onSetupApplicationState() {
        guardExit();
        clear(OldTracker.class, "instance");
        clear(CompanionTracker.class, "instance");
        clear(ContactCallsMonitor.class, "instance");
        // Its media relay, once made, sends through the application it was made with.
        clear(TransmitionClient.class, "sInstance");
        Logger3.setDebug(true);
        set(LogManager.class, "sInitialized", false);
        ((List<?>) get(Logger3.class, "sLogFiles")).clear();
        if (get(MultiQueueWriter.class, "instance") != null) {
            // A node service that an earlier test left running: its writer sends through that test's context.
            MultiQueueWriter.shutdown();
        }
        try {
            TorsazoClient.getInstance();
            TorsazoClient.destroy();
        } catch (RuntimeException notMade) {
            // No client in this process yet.
        }
    }

    @SuppressWarnings("removal")
    private static synchronized void guardExit() {
        if (exitGuarded) {
            return;
        }
        exitGuarded = true;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().equals("com.torsazo.log.crash.CrashHandler")) {
                        throw new SecurityException("the app's crash handler does not end the test JVM");
                    }
                }
            }
        });
    }

    private static void clear(Class<?> type, String field) {
        set(type, field, null);
    }

    private static void set(Class<?> type, String field, Object value) {
        try {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Class<?> type, String field) {
        try {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            return instance.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
