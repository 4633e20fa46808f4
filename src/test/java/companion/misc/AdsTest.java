package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServerStandIn;
import testing.MainLooperWaits;

/**
 * Home banners and pop-up ads against the ad server stand-in, their requests on the started
 * application's appRequestQueue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTest.FetchedToday.class)
public class AdsTest {
    /**
     * The app, started when its banners were fetched less than a day ago: its start queues no
     * banner fetch that could reach this test's ad server.
     */
    public static class FetchedToday extends CompanionApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putLong("banner_fetch_time", System.currentTimeMillis()).commit();
            super.onCreate();
        }
    }


    private static final String BANNERS = "[{\"id\":7,\"index\":2,\"title\":\"second\",\"image_url\":\"https://ads.example/b7.png\","
            + "\"action\":{\"target\":1,\"link\":\"https://ads.example/seven\"}},"
            + "{\"id\":8,\"index\":1,\"title\":\"first\",\"image_url\":\"https://ads.example/b8.png\","
            + "\"action\":{\"target\":1,\"link\":\"https://ads.example/eight\"}}]";
    private static final String POPS = "[{\"id\":3,\"index\":1,\"title\":\"watch sale\",\"image_url\":\"https://ads.example/p3.png\","
            + "\"action\":{\"target\":1,\"link\":\"https://ads.example/sale\"},"
            + "\"buttons\":[{\"name\":\"Later\",\"index\":2,\"action\":{\"target\":1,\"link\":\"https://ads.example/later\"}},"
            + "{\"name\":\"Open\",\"index\":1,\"action\":{\"target\":3,\"link\":\"https://ads.example/app\","
            + "\"component\":{\"com.example.absent\":\"\"}}}]}]";

    private final AdServerStandIn server = new AdServerStandIn();
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This test's requests are the home build's (ads.example), from a phone that has not
        // fetched yet; the app's start set this overseas build's flag.
        AppSettings.setDebugEnabled(false);
        AppPrefs.setBannerFetchTime(0);
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("action_banner_ready");
        filter.addAction("action_pop_ready");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Adds the request to the application's queue, as MainActivity's pop list does, until its answer is handled. */
    private static void send(final Request<?> request) {
        CompanionApplication.getInstance().appRequestQueue.add(request);
        assertTrue("no answer from the ad server", MainLooperWaits.until(request::hasHadResponseDelivered));
    }

    @Test
    public void aStaleFetchAtStartPostsTheRequestBeanAndStoresTheAnswer() throws Exception {
        server.setBanners(BANNERS);
        ReflectionHelpers.setField(LocationService2.getInstance(), "location",
                new LocationService2.LocationValue(new Location(""), "Haidian, Beijing", ""));
        AppPrefs.setWearDeviceId("watch-42");
        long before = System.currentTimeMillis();

        // As the application's start calls it.
        StartupInitializer.initialize(app);

        assertTrue(MainLooperWaits.until(() -> !broadcasts.isEmpty()));

        assertEquals("POST ads.example /api/companion/banner", server.requests().get(0));
        JSONObject body = JSON.parseObject(server.bodies().get(0));
        assertEquals("watch-42", body.getString("watch_device_id"));
        assertEquals("Haidian, Beijing", body.getString("address"));
        assertEquals(android.os.Build.MODEL, body.getString("phone_device_type"));
        assertEquals(BANNERS, AppPrefs.getBannerAds());
        assertTrue(AppPrefs.getBannerFetchTime() >= before);
        assertEquals("[action_banner_ready]", broadcasts.toString());
    }

    @Test
    public void debugBannerFetchGoesToTheInternationalHost() throws Exception {
        AppSettings.setDebugEnabled(true);

        StartupInitializer.initialize(app);

        assertTrue(MainLooperWaits.until(() -> !broadcasts.isEmpty()));
        assertEquals("POST ads-intl.example /api/companion/banner", server.requests().get(0));
    }

    @Test
    public void fetchLessThanADayOldQueuesNoBannerRequest() throws Exception {
        AppPrefs.setBannerFetchTime(System.currentTimeMillis() - 3600 * 1000L);

        StartupInitializer.initialize(app);

        assertTrue(AdManager.getProvider() instanceof AppHostImpl);
        Thread.sleep(200);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void storedBannersAreHandedOnSortedWithoutARequestAndATapOpensTheLink() {
        AppPrefs.setBannerAds(BANNERS);
        final List<BannerResponse> handed = new ArrayList<>();

        new BannerLoader(app).fetchBanner(new BannerLoader.OnBannerFetchedListener() {
            @Override
            public void onBannerFetched(List<BannerResponse> list) {
                handed.addAll(list);
            }
        });

        assertEquals(2, handed.size());
        assertEquals("first", handed.get(0).title);
        assertEquals("second", handed.get(1).title);
        assertTrue(server.requests().isEmpty());
        // The tap, as MainActivity's banner click does.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        JumpActionManager.jump(home, handed.get(0).title, handed.get(0).action);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://ads.example/eight", opened.getStringExtra("url"));
        assertEquals("first", opened.getStringExtra("key_title"));
    }

    @Test
    public void withNoStoredBannersTheLoaderFetchesFirstAndHandsThemOn() {
        server.setBanners(BANNERS);
        final List<BannerResponse> handed = new ArrayList<>();

        // As MainActivity asks for its banners.
        new BannerLoader(app).fetchBanner(new BannerLoader.OnBannerFetchedListener() {
            @Override
            public void onBannerFetched(List<BannerResponse> list) {
                handed.addAll(list);
            }
        });

        assertTrue(MainLooperWaits.until(() -> !handed.isEmpty()));
        assertEquals("[POST ads.example /api/companion/banner]", server.requests().toString());
        assertEquals("first", handed.get(0).title);
        assertEquals("second", handed.get(1).title);
    }

    @Test
    public void popFetchStoresTheAnswerAndBroadcasts() throws Exception {
        server.setPops(POPS);

        send(FetchAdFactory.buildRequest(app, 2));

        assertEquals("POST ads.example /api/companion/pop", server.requests().get(0));
        assertEquals(POPS, AppPrefs.getPopList());
        assertEquals("[action_pop_ready]", broadcasts.toString());
    }

    @Test
    public void aPopWithOnlyAnImageIsStoredAndBroadcast() throws Exception {
        String pop = "[{\"id\":4,\"index\":1,\"image_url\":\"https://ads.example/p4.png\"}]";
        server.setPops(pop);

        send(FetchAdFactory.buildRequest(app, 2));

        assertEquals(pop, AppPrefs.getPopList());
        assertEquals("[action_pop_ready]", broadcasts.toString());
    }

    @Test
    public void emptyPopAnswerStoresNothingAndSendsNoBroadcast() throws Exception {
        send(FetchAdFactory.buildRequest(app, 2));

        assertEquals(1, server.requests().size());
        assertEquals("", AppPrefs.getPopList());
        assertTrue(broadcasts.isEmpty());
    }

    /** The pop's image, as ImageLoadUtil caches it. */
    private static void cache(PopResponse pop) throws Exception {
        File image = new File(ImageLoadUtil.getImagePath(pop));
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        }
    }

    @Test
    public void aPopImageServedHereLandsInTheCache() {
        // The phone's shared storage, where the cache lies, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final PopResponse pop = JsonUtils.parseList(POPS, PopResponse.class).get(0);

        // As MainActivity preloads the images of its pop list.
        ImageLoadUtil.preloadImages(Collections.singletonList(pop));

        assertTrue(MainLooperWaits.until(() -> ImageLoadUtil.isImageCached(pop)));
        assertEquals("[GET ads.example /p3.png]", server.requests().toString());
        assertEquals(1, BitmapFactory.decodeFile(ImageLoadUtil.getImagePath(pop)).getWidth());
    }

    @Test
    public void aCachedPopImageIsNotFetchedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PopResponse pop = JsonUtils.parseList(POPS, PopResponse.class).get(0);
        cache(pop);

        // As MainActivity does for its current pop ad.
        ImageLoadUtil.loadImage(pop);

        Thread.sleep(200);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void popAdScreenShowsTheCachedImageAndButtonsInIndexOrder() throws Exception {
        PopResponse pop = JsonUtils.parseList(POPS, PopResponse.class).get(0);
        cache(pop);
        // As MainActivity.showBackendAds starts it.
        Intent intent = new Intent(app, PushAdActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("response", JsonUtils.toJson(pop));
        ActivityController<PushAdActivity> controller = Robolectric.buildActivity(PushAdActivity.class, intent).setup();
        Activity activity = controller.get();

        ImageView shown = activity.findViewById(R.id.push_ad_image);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
        LinearLayout row = activity.findViewById(R.id.push_ad_buttons);
        assertEquals(2, row.getChildCount());
        assertEquals("Open", ((Button) row.getChildAt(0)).getText().toString());
        assertEquals("Later", ((Button) row.getChildAt(1)).getText().toString());

        // Target 3 with the package absent falls back to the link.
        row.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://ads.example/app", opened.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popAdScreenCloses() {
        PopResponse pop = JsonUtils.parseList(POPS, PopResponse.class).get(0);
        Intent intent = new Intent(app, PushAdActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("response", JsonUtils.toJson(pop));
        Activity activity = Robolectric.buildActivity(PushAdActivity.class, intent).setup().get();

        activity.findViewById(R.id.push_ad_close).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void intentTargetStartsTheActionWithExtrasAndFlags() {
        ActionInfo action = JSON.parseObject("{\"target\":2,\"intent_action\":\"com.example.SHOW\","
                + "\"extra\":{\"page\":\"deals\"},\"flag\":268435456,\"link\":\"https://ads.example/x\"}", ActionInfo.class);

        JumpActionManager.jump(app, "deals", action);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.SHOW", started.getAction());
        assertEquals("deals", started.getStringExtra("page"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
