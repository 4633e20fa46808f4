package com.torsazo.companion.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.server.StoreCatalogue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import companion.misc.DataMap;
import companion.misc.MessageProto;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The store's app detail screen, reached by its explicit intent, with the store catalogue
 * stand-in holding the apps the tests make; installing puts the app on the watch (FakeWatch).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreCatalogue catalogue = StoreCatalogue.getInstance();
    private ActivityController<AppDetailActivity> screen;
    private FakeWatch watch;
    private ServiceController<WearableService> wearable;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        catalogue.clear();
        if (watch != null) {
            TorsazoClient.destroy();
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    static AppInfo storeApp(String id, String name, int category, long developer) {
        AppInfo app = new AppInfo();
        app.id = id;
        app.packageName = "com.example." + name.toLowerCase();
        app.detail = new AppInfo.Detail();
        app.detail.name = name;
        app.detail.description = name + " on your wrist";
        app.detail.summary = "A " + name;
        app.detail.size = 2000;
        app.detail.iconUrl = "http://img.example/" + id + ".png";
        app.detail.downloadCount = 12345;
        app.detail.score = 4.5f;
        app.detail.category = category;
        app.developer = new AppInfo.Developer();
        app.developer.userId = developer;
        app.apkInfo = new AppInfo.ApkInfo();
        app.apkInfo.size = 2048;
        app.apkInfo.versionCode = 7;
        app.apkInfo.versionName = "1.7";
        return app;
    }

    private AppDetailActivity open(Intent intent) {
        screen = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
        return screen.get();
    }

    private static String text(AppDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(AppDetailActivity activity) {
        return MainLooperWaits.until(() -> activity.findViewById(R.id.header_scroll).getVisibility() == View.VISIBLE
                && activity.appEntity != null);
    }

    @Test
    public void theAppOfTheDataPathShowsWithItsRelatedAppsAndARelatedTapOpensItsDetail() {
        AppInfo weather = storeApp("123", "Weather", 3, 9);
        weather.detail.description = "null";
        catalogue.put(weather, new byte[] {1});
        catalogue.put(storeApp("124", "Radar", 3, 9), new byte[] {2});
        catalogue.put(storeApp("200", "Chess", 5, 9), new byte[] {3});

        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class)
                .setData(Uri.parse("torsazo://appstore/detail/123")));
        assertTrue(shown(detail));

        assertEquals("Weather", text(detail, R.id.title));
        assertEquals("A Weather", text(detail, R.id.subtitle));
        assertEquals("2.00 kB", text(detail, R.id.app_size_stat));
        assertEquals("1.2万次下载", text(detail, R.id.downloads));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.score).getVisibility());
        assertEquals("http://img.example/123.png", ((NetworkImageView) detail.findViewById(R.id.icon)).getImageURL());
        assertEquals(View.GONE, detail.findViewById(R.id.error).getVisibility());

        ListView related = (ListView) relatedPage(detail).getView();
        assertTrue(MainLooperWaits.until(() -> related.getAdapter().getCount() == 1));
        assertEquals("Radar", related.getAdapter().getItem(0));
        shadowOf(related).performItemClick(0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("124", next.getStringExtra("_id"));
    }

    private static RelatedFragment relatedPage(AppDetailActivity detail) {
        for (android.support.v4.app.Fragment page : detail.getSupportFragmentManager().getFragments()) {
            if (page instanceof RelatedFragment) {
                return (RelatedFragment) page;
            }
        }
        throw new AssertionError("no related page");
    }

    @Test
    public void theIdExtraServesWhenTheDataHasNoPathAndAZeroScoreAndNoTextAreShownAsSuch() {
        AppInfo quiet = storeApp("77", "Quiet", 1, 9);
        quiet.detail.description = "";
        quiet.detail.summary = "null";
        quiet.detail.score = 0f;
        catalogue.put(quiet, new byte[] {1});

        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class)
                .setData(Uri.parse("torsazo://appstore")).putExtra("_id", "77"));
        assertTrue(shown(detail));

        assertEquals("Quiet", text(detail, R.id.title));
        assertEquals("无", text(detail, R.id.subtitle));
        assertEquals(View.GONE, detail.findViewById(R.id.score).getVisibility());
    }

    @Test
    public void anUnknownIdShowsTheErrorAndHidesTheHeader() {
        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class).putExtra("_id", "404"));

        assertTrue(MainLooperWaits.until(() -> detail.findViewById(R.id.error).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, detail.findViewById(R.id.header_scroll).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bottom_bar_content).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aLaterFailureKeepsTheBoundAppVisible() {
        catalogue.put(storeApp("5", "Compass", 1, 9), new byte[] {1});
        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class).putExtra("_id", "5"));
        assertTrue(shown(detail));

        // The store loses the app while the screen is in the background.
        screen.pause();
        catalogue.remove("5");
        screen.resume();

        assertTrue(MainLooperWaits.until(() -> detail.findViewById(R.id.error).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.header_scroll).getVisibility());
        assertEquals("Compass", text(detail, R.id.title));
    }

    @Test
    public void aCommentIsSubmittedWithTheSignedInUserAndCounted() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_id", "31").commit();
        catalogue.put(storeApp("8", "Notes", 1, 9), new byte[] {1});
        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class).putExtra("_id", "8"));
        assertTrue(shown(detail));
        assertEquals(app.getString(R.string.commit), text(detail, R.id.action_button_text));
        assertEquals("0条评论", text(detail, R.id.comment_count));

        detail.findViewById(R.id.action_button).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_container).getVisibility());
        ((EditText) detail.findViewById(R.id.comment_text)).setText("Handy on a run");
        detail.findViewById(R.id.commint_button).performClick();

        assertTrue(MainLooperWaits.until(() -> "1条评论".equals(text(detail, R.id.comment_count))));
        assertEquals(View.GONE, detail.findViewById(R.id.comment_container).getVisibility());
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.info_comments);
        assertEquals("Handy on a run", ((TextView) comments.getChildAt(0)).getText().toString());
        AppComment stored = catalogue.app("8").detail.comments.get(0);
        assertEquals("31", stored.userId);
        assertEquals("Handy on a run", stored.content);
    }

    @Test
    public void theSignedInDeveloperSeesAddMoreVersionWhichOpensNoCommentBox() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_id", "9").commit();
        catalogue.put(storeApp("8", "Notes", 1, 9), new byte[] {1});
        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class).putExtra("_id", "8"));
        assertTrue(shown(detail));

        assertEquals(app.getString(R.string.add_more_version), text(detail, R.id.action_button_text));
        detail.findViewById(R.id.action_button).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.comment_container).getVisibility());
    }

    @Test
    public void installPutsTheAppsApkOnTheWatchWithItsProgress() throws Exception {
        watch = new FakeWatch("watch-node-store", "Test Watch");
        wearable = WatchLink.connect(app, watch, "00:11:22:33:44:B4");
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        AppInfo maps = storeApp("42", "Maps", 2, 9);
        catalogue.put(maps, apk);
        AppDetailActivity detail = open(new Intent(app, AppDetailActivity.class).putExtra("_id", "42"));
        assertTrue(shown(detail));
        assertEquals("安装", text(detail, R.id.install_button));

        detail.findViewById(R.id.install_button).performClick();
        assertTrue(MainLooperWaits.until(() -> detail.appEntity.progress == 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MessageProto.DataItemProto item = sentToWatch("wear:/package_manager/package/com.example.maps");
        DataMap map = DataMap.fromByteArray(item.getData());
        assertEquals(0, map.getInt("status"));
        assertTrue(map.getString("fingerprint").startsWith("7|"));
        assertEquals(1, item.assets.length);
        assertEquals("wearables/com.example.maps/apk", item.assets[0].getDataItemKey());
        assertArrayEquals(apk, watch.awaitAsset(item.assets[0].getId(), 5000));
        assertTrue(MainLooperWaits.until(() -> "已安装".equals(text(detail, R.id.install_button))));
        assertEquals(AppInfo.STATUS_INSTALLED, detail.appEntity.status);
    }

    /** An item the app put: it is not urgent, so it goes with the queue's flush alarm. */
    private MessageProto.DataItemProto sentToWatch(String path) {
        assertTrue(path, MainLooperWaits.until(() -> {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            if (alarms.peekNextScheduledAlarm() != null) {
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            }
            return watch.awaitDataItem(path, 0) != null;
        }));
        return watch.awaitDataItem(path, 0);
    }
}
