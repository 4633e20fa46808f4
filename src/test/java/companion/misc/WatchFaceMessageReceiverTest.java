package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The watch's /watchface messages, dispatched to WatchFaceMessageReceiver as CompanionApplication registers it. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceMessageReceiverTest {
    private static final String MOSHA = "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.TicMoShaWatchface";
    private static final String PHOTO = "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> local = new ArrayList<>();
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };
    private WatchFacesDataSetting settings;

    @Before
    public void setUp() throws Exception {
        // The setting is a process-wide singleton: each test's application gets its own.
        Field instance = WatchFacesDataSetting.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        settings = WatchFacesDataSetting.getInstance(app);
        IntentFilter filter = new IntentFilter("action_current_watchface");
        filter.addAction("action_digital_update_ok");
        filter.addAction("action_depth_diy_update_ok");
        LocalBroadcastManager.getInstance(app).registerReceiver(localReceiver, filter);
        MessageDispatcher.registerReceiver("/watchface", new WatchFaceMessageReceiver());
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/watchface");
        LocalBroadcastManager.getInstance(app).unregisterReceiver(localReceiver);
    }

    private void fromWatch(String action, String body) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node", "/watchface/" + action,
                body.getBytes(StandardCharsets.UTF_8)), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> thirdFaceBroadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.torsazo.thirdwatchface.changed".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void theCurrentFaceIsStoredAndAnnounced() {
        fromWatch("send_current_watch", "{\"message\":\"" + MOSHA + "\"}");

        assertEquals(MOSHA, settings.getCurrentWFName());
        assertEquals(1, local.size());
        assertEquals("action_current_watchface", local.get(0).getAction());
        assertEquals(MOSHA, local.get(0).getStringExtra("current_watchface_key"));
    }

    @Test
    public void anAddedPackageIsAnnouncedWholeFirstThenByItsLastEntry() {
        fromWatch("send_add_watch_package", "{\"message\":\"com.a/com.a.A\"}");
        fromWatch("send_add_watch_package", "{\"message\":\"com.a/com.a.A:com.b/com.b.B\"}");

        List<Intent> sent = thirdFaceBroadcasts();
        assertEquals(2, sent.size());
        assertEquals("com.a/com.a.A", sent.get(0).getStringExtra("third_watchface_info"));
        assertEquals("com.b/com.b.B", sent.get(1).getStringExtra("third_watchface_info"));
        assertEquals("com.a/com.a.A:com.b/com.b.B", settings.getThirdFacesInfo());
    }

    @Test
    public void aRemovedPackageLeavesTheOtherEntries() {
        settings.setThirdFacesInfo("com.a/com.a.A:com.b/com.b.B:com.c/com.c.C");

        fromWatch("send_remove_watch_package", "{\"packageName\":\"package:com.b\"}");

        assertEquals("com.a/com.a.A:com.c/com.c.C", settings.getThirdFacesInfo());
    }

    @Test
    public void aDiyFaceKeepsOnlyWhatItsStyleSupports() {
        JSONObject data = new JSONObject();
        data.put("faceName", MOSHA);
        data.put("showDayDate", true);
        data.put("keduStyle", 2);
        data.put("pointerStyleIndex", 3);
        data.put("secondColor", 4);

        fromWatch("depth_diy_data_for_wearwatchface", data.toJSONString());

        assertTrue(settings.getDepthDiyFaceShowDayDate(MOSHA, false));
        assertEquals(2, settings.getDepthDiyFaceKeduStyle(MOSHA, -1));
        // The mosha style has neither pointer styles nor a second colour.
        assertEquals(-1, settings.getDepthDiyFacePointerStyle(MOSHA, -1));
        assertEquals(-1, settings.getDepthDiyFaceSecondColor(MOSHA, -1));
        assertEquals("action_depth_diy_update_ok", local.get(0).getAction());
    }

    @Test
    public void aNewDialGoesFirstInTheHistoryAndItsPictureIsSaved() {
        sendDial("b.png", png());
        sendDial("a.png", png());
        sendDial("c.png", png());

        assertEquals("c.png", settings.getDepthDiyFaceBg1(PHOTO));
        assertEquals("a.png", settings.getDepthDiyFaceBg2(PHOTO));
        assertEquals("b.png", settings.getDepthDiyFaceBg3(PHOTO));
        assertEquals("c.png", settings.getDepthDiyWatchFaceBg(PHOTO));
        assertEquals(-1, settings.getDepthDiyFaceDefaultPicIndex(PHOTO, 0));
        assertTrue(new File(WatchFaceUtils.getPicDirectory(app), "c.png").length() > 0);
    }

    @Test
    public void aDialNameLeavingThePictureFolderIsNotWritten() {
        File folder = new File(WatchFaceUtils.getPicDirectory(app));

        sendDial("../escape.png", png());

        assertFalse(new File(folder.getParentFile(), "escape.png").exists());
    }

    @Test
    public void zonesAreStoredAndAnEmptyAnswerToastsTheUpdate() {
        String zones = "[{\"id\":\"Europe/Paris\",\"displayName\":\"Paris\",\"isCurrent\":true}]";

        fromWatch("timezone_cofiguration", zones);
        assertEquals(zones, settings.getMultipleTimeZoneData());
        assertNull(ShadowToast.getLatestToast());

        fromWatch("timezone_cofiguration", "");
        assertEquals(zones, settings.getMultipleTimeZoneData());
        assertEquals(app.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBodyThatDoesNotParseChangesAndAnnouncesNothing() {
        fromWatch("send_current_watch", "not json");
        fromWatch("digital_diy_rep", "{\"diyBackgroundIndex\":");
        fromWatch("depth_diy_data_for_wearwatchface", "[1,2");
        fromWatch("send_add_watch_package", "{");

        assertNull(settings.getCurrentWFName());
        assertEquals(0, local.size());
        assertEquals(0, thirdFaceBroadcasts().size());
    }

    private void sendDial(String name, byte[] picture) {
        JSONObject data = new JSONObject();
        data.put("faceName", PHOTO);
        data.put("dialName", name);
        data.put("dialDrawable", picture);
        fromWatch("depth_diy_data_for_wearwatchface", data.toJSONString());
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
