package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ShadowLog.LogItem last(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        return items.get(items.size() - 1);
    }

    @Test
    public void logMessageReachesLogcatAndTheStartedAppsLogFile() throws Exception {
        LogManager2.logMessage("Pairing", "battery 100%");

        assertEquals("battery 100%", last("Pairing").msg);
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("companion_"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.endsWith(" D/Pairing: battery 100%\n"));
    }

    @Test
    public void aFullLogFileRotatesToANewOne() {
        LogFile logFile = new LogFile(tmp.getRoot().getPath(), "companion", "");
        char[] big = new char[1024 * 1024];
        java.util.Arrays.fill(big, 'x');
        logFile.append(new String(big));
        logFile.append("next");

        String[] names = tmp.getRoot().list();
        assertEquals(2, names.length);
        for (String name : names) {
            assertTrue(name, name.matches("companion_\\d{8}_\\d{6}_\\d{3}(-\\d+)?\\.log"));
        }
    }

    @Test
    public void taggedLoggerFormatsItsArguments() {
        Logger.withTag("music.ui.act.select").d("Selected %d musics", 3);

        ShadowLog.LogItem item = last("music.ui.act.select");
        assertEquals(Log.DEBUG, item.type);
        assertEquals("Selected 3 musics", item.msg);
    }

    @Test
    public void throwableStackTraceIsLogged() {
        Logger2.error("PushUserManager", "insert user failed", new IllegalStateException("db locked"));

        ShadowLog.LogItem item = last("PushUserManager");
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg, item.msg.startsWith("insert user failed\njava.lang.IllegalStateException: db locked\n"));
        assertTrue(item.msg, item.msg.contains("at companion.misc.LoggerTest.throwableStackTraceIsLogged"));
    }

    @Test
    public void withDebugOffOnlyInfoAndAboveAreWritten() {
        LogManager2.setDebug(false);
        try {
            LogManager2.debug("Sync", "skipped");
            LogManager2.error("Sync", "kept");
        } finally {
            LogManager2.setDebug(true);
        }

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Sync");
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).msg);
    }
}
