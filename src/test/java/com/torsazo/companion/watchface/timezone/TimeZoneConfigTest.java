package com.torsazo.companion.watchface.timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import companion.misc.MessageProto;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The time-zone faces' screens and their zone picker, with FakeWatch connected through the
 * process-wide TorsazoClient; the watch's answers reach them through the /watchface receiver that
 * the application's start registered.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneConfigTest {
    private static final String WATCH = "00:11:22:33:44:6D";
    private static final String PARIS = "{\"id\":\"Europe/Paris\",\"displayName\":\"Paris\",\"isCurrent\":false}";
    private static final String TOKYO = "{\"id\":\"Asia/Tokyo\",\"displayName\":\"Tokyo\",\"isCurrent\":true}";
    private static final String LIMA = "{\"id\":\"America/Lima\",\"displayName\":\"Lima\",\"isCurrent\":false}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-timezone", "Test Watch");
    private ServiceController<WearableService> wearable;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);
        ReflectionHelpers.setStaticField(WatchFacesDataSetting.class, "instance", null);
        // As DataLayerListenerService's onPeerConnected marks it.
        TransmitionClient.getInstance().setIsConnected(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        TransmitionClient.getInstance().setIsConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** Opened as the watch-face center opens it. */
    private <T extends Activity> T open(Class<T> screen, String face) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("package_name", face)).setup();
        screens.add(controller);
        return controller.get();
    }

    private void fromWatch(String path, String body) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, watch.getNodeId(), path,
                body.getBytes(StandardCharsets.UTF_8)), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads the watch got on path, once there are count of them. */
    private List<String> toWatch(String path, int count) {
        List<String> got = new ArrayList<>();
        MainLooperWaits.until(() -> {
            got.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (message.getPath().equals(path)) {
                    got.add(new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }
            return got.size() >= count;
        });
        return got;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theThreeZoneFaceShowsTheWatchsZonesAndSavesThemCurrentFirst() {
        TimeZoneConfigActivity screen = open(TimeZoneConfigActivity.class, NewWatchFaceActivity.TIMEZONE_FACE);
        assertEquals("", toWatch("/watchface/timezone_cofiguration", 1).get(0));

        fromWatch("/watchface/timezone_cofiguration", "[" + PARIS + "," + TOKYO + "," + LIMA + "]");

        assertEquals("Tokyo", text(screen, R.id.zone_name_first));
        assertEquals("Paris", text(screen, R.id.zone_name_second));
        assertEquals("Lima", text(screen, R.id.zone_name_third));
        assertTrue(text(screen, R.id.zone_time_third).matches("\\d\\d:\\d\\d"));

        shadowOf(screen).clickMenuItem(R.id.action_settings);

        assertEquals(JSON.parseObject(toWatch("/watchface/change_current_watch", 1).get(0)).getString("message"),
                NewWatchFaceActivity.TIMEZONE_FACE);
        JSONArray saved = JSON.parseArray(toWatch("/watchface/timezone_cofiguration", 2).get(1));
        assertEquals("Asia/Tokyo", saved.getJSONObject(0).getString("id"));
        assertTrue(saved.getJSONObject(0).getBooleanValue("isCurrent"));
        assertEquals(3, saved.size());
    }

    @Test
    public void theTwoZoneFaceAsksForItsZonesAndSavesThem() {
        TimeZone2ConfigActivity screen = open(TimeZone2ConfigActivity.class, NewWatchFaceActivity.TIMEZONE2_FACE);
        assertEquals("", toWatch("/watchface/timezone2_cofiguration", 1).get(0));

        fromWatch("/watchface/timezone2_cofiguration", "[" + TOKYO + "," + PARIS + "]");
        assertEquals("Tokyo", text(screen, R.id.zone_name_first));
        assertEquals("Paris", text(screen, R.id.zone_name_second));

        shadowOf(screen).clickMenuItem(R.id.action_settings);

        assertEquals(JSON.parseObject(toWatch("/watchface/change_current_watch", 1).get(0)).getString("message"),
                NewWatchFaceActivity.TIMEZONE2_FACE);
        JSONArray saved = JSON.parseArray(toWatch("/watchface/timezone2_cofiguration", 2).get(1));
        assertEquals("Asia/Tokyo", saved.getJSONObject(0).getString("id"));
        assertEquals("Europe/Paris", saved.getJSONObject(1).getString("id"));
    }

    @Test
    public void withNoZonesFromTheWatchAPickedSecondZoneIsKeptAndSaved() {
        TimeZone2ConfigActivity screen = open(TimeZone2ConfigActivity.class, NewWatchFaceActivity.TIMEZONE2_FACE);
        fromWatch("/watchface/timezone2_cofiguration", "[]");

        screen.findViewById(R.id.btn_second_zone).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        HashMap<String, String> lima = new HashMap<>();
        lima.put("id", "America/Lima");
        lima.put("name", "GMT-05:00 (Lima)");
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("extra_index", 1).putExtra("extra_timezone", lima));
        shadowOf(screen).clickMenuItem(R.id.action_settings);

        JSONArray saved = JSON.parseArray(toWatch("/watchface/timezone2_cofiguration", 2).get(1));
        assertEquals(1, saved.size());
        assertEquals("America/Lima", saved.getJSONObject(0).getString("id"));
    }

    @Test
    public void aZoneButtonOpensThePickerWithoutTheOtherSlotsZonesAndThePickFillsTheSlot() {
        TimeZoneConfigActivity screen = open(TimeZoneConfigActivity.class, NewWatchFaceActivity.TIMEZONE_FACE);
        fromWatch("/watchface/timezone_cofiguration", "[" + TOKYO + "," + PARIS + "]");

        screen.findViewById(R.id.btn_second_zone).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(1, chooser.getIntExtra("extra_index", -1));
        ActivityController<TimeZoneListActivity> picker = Robolectric.buildActivity(TimeZoneListActivity.class, chooser).setup();
        screens.add(picker);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.get().findViewById(android.R.id.list);
        int lima = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String name = (String) list.getItemAtPosition(i);
            assertFalse(name, name.endsWith("(Tokyo)"));
            if (name.endsWith("(Lima)")) {
                lima = i;
            }
        }
        // The slot's present zone is marked.
        assertTrue(((String) list.getItemAtPosition(list.getCheckedItemPosition())).endsWith("(Paris)"));

        list.performItemClick(null, lima, lima);

        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(1, result.getIntExtra("extra_index", -1));
        assertEquals("America/Lima", ((HashMap<?, ?>) result.getSerializableExtra("extra_timezone")).get("id"));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("Lima", text(screen, R.id.zone_name_second));
    }

    @Test
    public void theContextMenuDeletesOnlyAThirdZone() {
        TimeZoneConfigActivity screen = open(TimeZoneConfigActivity.class, NewWatchFaceActivity.TIMEZONE_FACE);
        fromWatch("/watchface/timezone_cofiguration", "[" + TOKYO + "," + PARIS + "," + LIMA + "]");

        screen.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(app.getString(R.string.watchface_timezone_default_third_name), text(screen, R.id.zone_name_third));
        screen.onContextItemSelected(new RoboMenuItem(0));

        assertEquals("Tokyo", text(screen, R.id.zone_name_first));
        assertEquals("Paris", text(screen, R.id.zone_name_second));
    }

    @Test
    public void withoutTheWatchTheScreenCloses() {
        TransmitionClient.getInstance().setIsConnected(false);

        assertTrue(open(TimeZoneConfigActivity.class, NewWatchFaceActivity.TIMEZONE_FACE).isFinishing());
    }
}
