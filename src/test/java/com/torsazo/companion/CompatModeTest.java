package com.torsazo.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;
import standin.FakeWatch;
import standin.LogServerStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;
import testing.TrackedEvents;

/**
 * The compat (AW) mode screens as MainActivity's drawer opens them, with the watch played by
 * FakeWatch through WearableService and the process-wide TorsazoClient.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatModeTest {
    private static final String WATCH = "00:11:22:33:44:A3";
    private static final String AW = "com.google.android.wearable.app";
    private static final String RESTART = "/companion/request_restart";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-aw", "Test Watch");
    private ServiceController<WearableService> wearable;
    private final LogServerStandIn logServer = new LogServerStandIn();
    /** The lines the log server held before this test. */
    private int before;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);
        // As CompanionApplication.onCreate does; the trackers live as long as the process.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        setWatchConnected(true);
    }

    @After
    public void tearDown() throws Exception {
        logServer.stop();
        setWatchConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect and disconnect. */
    private static void setWatchConnected(boolean connected) {
        TransmitionClient.getInstance().setIsConnected(connected);
    }

    @Test
    public void theWarningsLinksOpenAndEnableGoesOnToTheSetUp() throws Exception {
        trackFromNow();
        AwWarningActivity warning = Robolectric.buildActivity(AwWarningActivity.class).setup().get();
        TextView text = warning.findViewById(R.id.aw_text);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(2, links.length);
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        // The link written without a scheme opens as http; the other one is left as written.
        links[0].onClick(text);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://help.example/watch-help/page/aw-problem.html", view.getDataString());
        assertEquals("https://help.example/watch-help/en/page/aw-problem.html", links[1].getURL());

        warning.findViewById(R.id.aw_enable_btn).performClick();
        assertEquals(AwDownloadActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(warning.isFinishing());
        assertEquals(1, clicks("try_open_aw_mode"));

        AwWarningActivity declined = Robolectric.buildActivity(AwWarningActivity.class).setup().get();
        declined.findViewById(R.id.aw_not_enable_btn).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * DownloadManager.Request on a phone where this app (targetSdkVersion 28) keeps legacy
     * external storage, so a public folder of its own name is allowed, as before Android 10.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir);
            }
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void withoutTheAwAppTheButtonDownloadsItIntoGoogleapks() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        AwDownloadActivity screen = Robolectric.buildActivity(AwDownloadActivity.class).setup().get();
        Button button = screen.findViewById(R.id.btn_download_google);

        button.performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        long id = Long.parseLong(app.getSharedPreferences("torsazo_aw_download", Context.MODE_PRIVATE)
                .getStringSet("download_key", null).iterator().next());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals("https://apk-mirror.example/googleapks/" + AW + ".apk", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/googleapks/" + AW + ".apk"));
        assertFalse(button.isEnabled());
    }

    @Test
    public void withUnknownSourcesOffNothingIsDownloadedAndTheHintShows() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        AwDownloadActivity screen = Robolectric.buildActivity(AwDownloadActivity.class).setup().get();
        Button button = screen.findViewById(R.id.btn_download_google);

        button.performClick();

        assertEquals(app.getString(R.string.aw_wear_install_apk_tips), dialogMessage());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertFalse(app.getSharedPreferences("torsazo_aw_download", Context.MODE_PRIVATE).contains("download_key"));
        assertTrue(button.isEnabled());
    }

    @Test
    public void withTheAwAppInstalledTheButtonRestartsTheWatchIntoCompatMode() throws Exception {
        trackFromNow();
        installAwApp();
        AwDownloadActivity screen = Robolectric.buildActivity(AwDownloadActivity.class).setup().get();
        Button button = screen.findViewById(R.id.btn_download_google);
        assertEquals(app.getString(R.string.reboot_wear), button.getText().toString());

        button.performClick();
        submitDialog();

        assertTrue(PackageUpdateService.isCompatModeEnabled());
        assertNull(watch.awaitMessage(RESTART, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertArrayEquals(new byte[] {1}, awaitMessage(RESTART).getPayload());
        // The connection is polled every 15 s: the watch is back at the first poll.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(AwSuccessActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(1, clicks("success_open_aw_mode"));
    }

    @Test
    public void compatModeOnOpensTheAwAppAndTheHelpPage() {
        installAwApp();
        AwSuccessActivity screen = Robolectric.buildActivity(AwSuccessActivity.class).setup().get();

        screen.findViewById(R.id.open_aw).performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AW, launch.getComponent().getPackageName());

        screen.findViewById(R.id.aw_connect_tv).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
        // This build is the overseas one (bool is_oversea): the English page.
        assertEquals("https://help.example/watch-help/en/page/aw-problem.html", help.getStringExtra("url"));
        assertEquals(app.getString(R.string.title_help_center), help.getStringExtra("key_title"));
    }

    @Test
    public void closeRestartsTheWatchOutOfCompatModeAndAsksForItsAppList() throws Exception {
        PackageUpdateService.setCompatMode(true).await();
        AwSuccessActivity screen = Robolectric.buildActivity(AwSuccessActivity.class).setup().get();

        screen.findViewById(R.id.close).performClick();
        submitDialog();

        assertFalse(PackageUpdateService.isCompatModeEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertArrayEquals(new byte[] {1}, awaitMessage(RESTART).getPayload());
        await(screen::isFinishing);
        assertEquals(app.getString(R.string.aw_disable_success), ShadowToast.getTextOfLatestToast());
        assertEquals("ss", new String(awaitMessage("/apks/getapplist").getPayload()));
    }

    @Test
    public void closeWithTheWatchAwayWritesNothingAndCanReturnHome() throws Exception {
        PackageUpdateService.setCompatMode(true).await();
        setWatchConnected(false);
        AwSuccessActivity screen = Robolectric.buildActivity(AwSuccessActivity.class).setup().get();

        screen.findViewById(R.id.close).performClick();
        assertEquals(app.getString(R.string.aw_wear_no_connect_alert_message), dialogMessage());
        submitDialog();

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(PackageUpdateService.isCompatModeEnabled());
        assertNull(watch.awaitMessage(RESTART, 500));
    }

    /** The AW app as the phone has it: installed, with a launcher activity. */
    private void installAwApp() {
        PackageInfo aw = new PackageInfo();
        aw.packageName = AW;
        aw.applicationInfo = new ApplicationInfo();
        aw.applicationInfo.packageName = AW;
        shadowOf(app.getPackageManager()).installPackage(aw);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = AW;
        main.activityInfo.name = AW + ".HomeActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AW), main);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString();
    }

    private static void submitDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private companion.misc.MessageProto.MessageData awaitMessage(String path) {
        assertTrue(path, MainLooperWaits.until(() -> watch.awaitMessage(path, 0) != null));
        return watch.awaitMessage(path, 0);
    }

    /** Waits past the reboot check's 15 s poll, idling the main looper meanwhile. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Counts the tracked events from here on (clicks). */
    private void trackFromNow() throws Exception {
        logServer.start();
        before = TrackedEvents.deliver(logServer).size();
    }

    /** How many click events of that action the trackers uploaded since trackFromNow. */
    private int clicks(String action) throws Exception {
        int n = 0;
        List<JSONObject> lines = TrackedEvents.deliver(logServer);
        for (JSONObject line : lines.subList(before, lines.size())) {
            if ("click".equals(line.getString("event"))
                    && action.equals(line.getJSONObject("properties").getString("action"))) {
                n++;
            }
        }
        return n;
    }
}
