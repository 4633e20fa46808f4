package com.torsazo.log.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private Thread.UncaughtExceptionHandler previous;
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void uncaughtExceptionLeavesAReportThatCrashFileHandlerFinds() throws Exception {
        // The application's start installed the handler; its exit is refused by testing.FreshProcess.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("watch gone");
        });
        crashing.start();
        crashing.join();

        BlockingQueue<File> found = new LinkedBlockingQueue<File>();
        CrashFileHandler handler = CrashFileHandler.getInstance();
        handler.setOnReadListener(found::add);
        handler.startTraversal(CrashHandler.getCrashDir());
        File report = found.poll(5, TimeUnit.SECONDS);
        handler.setOnReadListener(null);
        handler.stopTraversal();

        assertNotNull(report);
        String text = FileHelper.read(report);
        assertTrue(text, text.startsWith("[Brand] "));
        assertTrue(text, text.contains("[Package] com.torsazo.companion\n"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: watch gone\n"));
    }

    @Test
    public void abstractMethodErrorWithoutMessageIsHandedOn() {
        // On userdebug builds the handler hands the exception on instead of calling System.exit.
        ShadowBuild.setType("userdebug");
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        AbstractMethodError error = new AbstractMethodError();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), error);

        assertEquals(1, handedOn.size());
        assertEquals(error, handedOn.get(0));
    }
}
