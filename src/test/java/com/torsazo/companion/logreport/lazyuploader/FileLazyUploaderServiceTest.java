package com.torsazo.companion.logreport.lazyuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import companion.misc.AppPrefs;
import standin.ApacheHttpTestRunner;
import standin.LogServerStandIn;

/** The log-file uploader that the application's start starts, posting to the log query server's stand-in. */
@RunWith(ApacheHttpTestRunner.class)
public class FileLazyUploaderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LogServerStandIn server = new LogServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.startSecure();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The uploader's start that the application's start made. */
    private Intent startedByTheApp() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(FileLazyUploaderService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aWaitingLogFileIsPostedOnceAndTheOneBeingWrittenStays() throws Exception {
        // The application's start registered the log folder and writes its newest file there.
        File dir = new File(AppPrefs.getLogDir(app).getDir());
        File waiting = new File(dir, "companion_20200101_080000_000.log");
        byte[] lines = "01-01 08:00:00.000 D/Pairing: done\n".getBytes(StandardCharsets.UTF_8);
        Files.write(waiting.toPath(), lines);
        Intent start = startedByTheApp();
        assertNotNull(start);

        ServiceController<FileLazyUploaderService> service =
                Robolectric.buildService(FileLazyUploaderService.class, start).create().startCommand(0, 1);
        service.startCommand(0, 2);
        ExecutorService worker = ReflectionHelpers.getField(service.get(), "mWorker");
        service.destroy();
        assertTrue(worker.awaitTermination(20, TimeUnit.SECONDS));

        assertEquals(1, server.queries().size());
        LogServerStandIn.Query query = server.queries().get(0);
        assertEquals("file", query.params.get("type"));
        assertTrue(query.params.get("filename"), query.params.get("filename").startsWith("companion_"));
        assertArrayEquals(lines, query.body);
    }
}
