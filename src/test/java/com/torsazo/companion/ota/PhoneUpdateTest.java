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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

import com.alibaba.fastjson.JSON;

import standin.ReleaseServerStandIn;

/**
 * The phone app's self-update against the update server stand-in: the update screen, and the rules
 * of the check that run before it asks the server. The app is overseas (R.bool.is_oversea), so it asks for
 * app mercury_oversea_companion on channel alpha.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadProvider.class, DownloadProvider.LegacyRequest.class})
public class PhoneUpdateTest {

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

    /**
     * The update server's latest.json as fetchUpdate reads it, fetched directly: the check that
     * fetches it is PhoneUpdateCheckTest's, and these tests start at the screen it opens.
     */
    private UpdateResponse latest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + ReleaseServerStandIn.UPDATE_HOST
                + "/api/latest.json?app=" + APP + "&channel=alpha&uid=u&curversion=1").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), UpdateResponse.class);
        }
    }

    /** UpdateAgent.showUpdateActivity's screen: PushAdActivity type 2 forwards to UpdateDialogActivity. */
    private UpdateDialogActivity updateScreen(int status) throws Exception {
        UpdateAgent.getInstance(app).showUpdateActivity(status, latest());
        Intent pushAd = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAdActivity.class.getName(), pushAd.getComponent().getClassName());
        assertEquals(2, pushAd.getIntExtra("type", 0));
        PushAdActivity push = Robolectric.buildActivity(PushAdActivity.class, pushAd).setup().get();
        assertTrue(push.isFinishing());
        Intent dialog = shadowOf(push).getNextStartedActivity();
        assertEquals(status, dialog.getIntExtra("status", -1));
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
    public void overseasTheDailyCheckSkipsOtherVersionTypes() throws Exception {
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);

        UpdateAgent.getInstance(app).checkUpdateDaily();
        Thread.sleep(200);

        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void updateDownloadsTheApkChecksItsMd5AndInstallsIt() throws Exception {
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);
        UpdateDialogActivity screen = updateScreen(0);
        assertEquals("New version 2.0\nSize: 0.00M\n\nFaster sync", text(screen, R.id.content));
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_warning).getVisibility());

        screen.findViewById(R.id.update).performClick();

        assertTrue(screen.isFinishing());
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());
        String md5 = ReleaseServerStandIn.md5(APK);
        DownloadProvider.ShadowRequest request = DownloadProvider.request(app, DownloadProvider.lastId());
        assertEquals("https://update-server.example/files/" + APP + "/alpha/companion-2.0.apk",
                request.getUri().toString());
        assertEquals("Companion-2.0", request.getTitle().toString());
        File apkDir = new File(Environment.getExternalStorageDirectory(), "Download/.companion/apk");
        assertEquals(new File(apkDir, md5 + ".tmp").getPath(), request.getDestination().getPath());

        DownloadProvider.complete(app, DownloadProvider.lastId());
        Intent[] install = new Intent[1];
        await(() -> isInstall(install[0] = shadowOf(app).getNextStartedActivity()));

        File apk = new File(apkDir, md5 + ".apk");
        assertEquals(apk.getPath(), install[0].getData().getPath());
        assertEquals(new String(APK, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDownloadWhoseMd5DiffersGetsNoInstall() throws Exception {
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);
        updateScreen(0).findViewById(R.id.update).performClick();
        server.serveDamagedFiles(true);

        DownloadProvider.complete(app, DownloadProvider.lastId());
        File apk = new File(Environment.getExternalStorageDirectory(),
                "Download/.companion/apk/" + ReleaseServerStandIn.md5(APK) + ".apk");
        await(apk::exists);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offWifiTheScreenWarnsAndCancelWithTheBoxTickedStopsPromptsForThatVersion() throws Exception {
        server.release(APP, "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk", APK);
        network(ConnectivityManager.TYPE_MOBILE);

        UpdateDialogActivity screen = updateScreen(2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_warning).getVisibility());
        CheckBox box = screen.findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        box.setChecked(true);
        screen.findViewById(R.id.cancel).performClick();

        assertTrue(screen.isFinishing());
        assertFalse(UpdateAgent.getInstance(app).shouldPrompt(2));
        assertTrue(UpdateAgent.getInstance(app).shouldPrompt(3));
        assertTrue(updateScreen(2).<CheckBox>findViewById(R.id.checkbox).isChecked());
    }

    @Test
    public void withoutNetworkTheStatusIsOffline() throws Exception {
        network(-1);
        AtomicInteger status = new AtomicInteger(-1);
        UpdateAgent.getInstance(app).setListener((code, info) -> status.set(code));

        UpdateAgent.getInstance(app).checkUpdate();
        await(() -> status.get() >= 0);

        assertEquals(4, status.get());
        assertTrue(server.requests().isEmpty());
    }
}
