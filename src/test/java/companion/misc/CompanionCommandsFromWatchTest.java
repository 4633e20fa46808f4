package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.FakeWatch;
import testing.WatchLink;

/** The "/companion/..." commands that answer the watch, with TorsazoClient up and FakeWatch connected. */
@RunWith(RobolectricTestRunner.class)
public class CompanionCommandsFromWatchTest {
    private static final String WATCH = "00:11:22:AA:BB:D2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-12", "Test Watch");
    private ServiceController<WearableService> service;

    @Before
    public void setUp() throws Exception {
        service = WatchLink.connect(app, watch, WATCH);
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private void fromWatch(String path, byte[] payload) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, watch.getNodeId(), path, payload), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads the watch got on path, once there are count of them (5 s at most). */
    private String answers(String path, int count) throws InterruptedException {
        StringBuilder got = new StringBuilder();
        for (long deadline = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            got.setLength(0);
            int n = 0;
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (message.getPath().equals(path)) {
                    got.append(n++ == 0 ? "" : ",").append(new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }
            if (n >= count || System.currentTimeMillis() > deadline) {
                return got.toString();
            }
        }
    }

    @Test
    public void theWatchLearnsWhetherTheAppStoreIsInstalled() throws Exception {
        fromWatch("/companion/sync_appstore_state", "1".getBytes(StandardCharsets.UTF_8));
        assertEquals("false", answers("/companion/sync_appstore_state", 1));

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.torsazo.appstore";
        store.activityInfo.name = "com.torsazo.appstore.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torsazo.appstore"), store);
        fromWatch("/companion/sync_appstore_state", "1".getBytes(StandardCharsets.UTF_8));
        assertEquals("false,true", answers("/companion/sync_appstore_state", 2));
    }

    @Test
    public void aScreenshotGoesIntoTheAlbumAndTheWatchIsTold() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        fromWatch("/companion/screenshot_to_album", png.toByteArray());

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("watch_screenshot_"));
        assertNotNull(watch.awaitMessage("/companion/screenshot_to_album/repponse", 5000));
    }

    @Test
    public void resetEmptiesTheKwsPrefs() {
        AppPrefs.setKwsPackId("pack-1");
        AppPrefs.setKwsPack(app, "pack");
        fromWatch("/companion/reset", new byte[0]);

        assertEquals("", AppSettings.getPrefs(app).getString("kws_pack_id", null));
        assertEquals("", AppSettings.getPrefs(app).getString("kws_pack", null));
    }
}
