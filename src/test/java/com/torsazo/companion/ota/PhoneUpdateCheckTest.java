package com.torsazo.companion.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;

import companion.misc.AppPrefs;
import companion.misc.UpdateAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ReleaseServerStandIn;

/**
 * The phone app's update check against the update server stand-in: daily from StartEntry, on
 * request from the main screen and the UPDATE pop-up. The check reads the channel through
 * CompanionApplication.getInstance(), the started application. The app is overseas (R.bool.is_oversea), so it asks for
 * app mercury_oversea_companion on channel alpha.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadProvider.class, DownloadProvider.LegacyRequest.class})
public class PhoneUpdateCheckTest {

    private static final String APP = "mercury_oversea_companion";
    private static final byte[] APK = "an apk of version 2.0 of the companion".getBytes(StandardCharsets.UTF_8);

    private final ReleaseServerStandIn server = new ReleaseServerStandIn(ReleaseServerStandIn.UPDATE_HOST);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start();
        // One of each per process; each test has a new application.
        ReflectionHelpers.setStaticField(UpdateAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(OtaUpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
        // As CompanionApplication.onCreate and StartEntry do.
        OtaUpdateManager.getInstance().init(app);
        UpdateAgent.getInstance(app);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void versionName(String name) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = name;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the check on request as the drawer item does and returns the screen it opened. */
    private Intent checkOnRequest() throws InterruptedException {
        OtaUpdateManager.getInstance().checkUpdate(null, true);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** PushAdActivity type 2 forwards to the update screen. */
    private UpdateDialogActivity updateScreen(Intent pushAd) {
        assertEquals(PushAdActivity.class.getName(), pushAd.getComponent().getClassName());
        assertEquals(2, pushAd.getIntExtra("type", 0));
        PushAdActivity push = Robolectric.buildActivity(PushAdActivity.class, pushAd).setup().get();
        assertTrue(push.isFinishing());
        Intent dialog = shadowOf(push).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateDialogActivity.class, dialog).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean isInstall(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && "application/vnd.android.package-archive".equals(intent.getType());
    }

    @Test
    public void dailyCheckQueuesTheUpdatePopUpWhoseScreenShowsTheRelease() throws Exception {
        versionName("1.0.0_intl_a3"); // version type 2: still checked daily overseas
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);

        UpdateAgent.getInstance(app).checkUpdateDaily();
        await(() -> "4".equals(AppPrefs.getSavedTaskList()));

        String request = server.requests().get(0);
        assertTrue(request, request.startsWith("/api/latest.json?app=" + APP + "&channel=alpha&uid="));
        assertTrue(request, request.endsWith("&curversion=1"));
        // Checked once a day.
        UpdateAgent.getInstance(app).checkUpdateDaily();
        Thread.sleep(100);
        assertEquals(1, server.requests().size());

        // The main screen shows the queued pop-up: the update check on the pop-up's behalf.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.setActive(true);
        popUps.showNext(main, null);
        Intent pushAd = null;
        long end = System.currentTimeMillis() + 10000;
        while (pushAd == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pushAd = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        UpdateDialogActivity screen = updateScreen(pushAd);
        assertEquals("New version 2.0\nSize: 0.00M\n\nFaster sync", text(screen, R.id.content));
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_warning).getVisibility());
        assertEquals("", AppPrefs.getSavedTaskList());
    }

    @Test
    public void anApkAlreadyPresentIsInstalledWithoutDownload() throws Exception {
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);
        File apkDir = new File(Environment.getExternalStorageDirectory(), "Download/.companion/apk");
        apkDir.mkdirs();
        File apk = new File(apkDir, ReleaseServerStandIn.md5(APK) + ".apk");
        Files.write(apk.toPath(), APK);
        network(ConnectivityManager.TYPE_MOBILE);

        Intent pushAd = checkOnRequest();
        assertEquals(6, pushAd.getIntExtra("status", -1));
        UpdateDialogActivity screen = updateScreen(pushAd);
        assertEquals("New version 2.0\nAlready downloaded\n\nFaster sync", text(screen, R.id.content));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_warning).getVisibility());
        screen.findViewById(R.id.update).performClick();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertTrue(isInstall(install));
        assertEquals(apk.getPath(), install.getData().getPath());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void offWifiTheCheckWarnsAndCancelWithTheBoxTickedStopsPromptsForThatVersion() throws Exception {
        versionName("1.0.0_intl_a3");
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);
        network(ConnectivityManager.TYPE_MOBILE);

        Intent pushAd = checkOnRequest();
        assertEquals(2, pushAd.getIntExtra("status", -1));
        assertEquals("You are not on Wi-Fi: the download uses mobile data.", ShadowToast.getTextOfLatestToast());
        UpdateDialogActivity screen = updateScreen(pushAd);
        CheckBox box = screen.findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        box.setChecked(true);
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(UpdateAgent.getInstance(app).shouldPrompt(2));

        UpdateAgent.getInstance(app).checkUpdateDaily();
        await(() -> server.requests().size() == 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppPrefs.getSavedTaskList());
    }

    @Test
    public void aReleaseNumberEqualToTheInstalledVersionCodeIsNoUpdate() throws Exception {
        versionName("1.0.0_intl_a3");
        server.release(APP, "alpha", 1, "1.0", "This version", "companion-1.0.apk", APK);

        OtaUpdateManager.getInstance().checkUpdate(null, true);
        await(() -> "You already have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
        UpdateAgent.getInstance(app).checkUpdateDaily();
        await(() -> server.requests().size() == 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", AppPrefs.getSavedTaskList());
    }

}
