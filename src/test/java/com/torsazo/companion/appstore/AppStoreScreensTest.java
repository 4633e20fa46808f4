package com.torsazo.companion.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.server.StoreCatalogue;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryViewPager;
import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.base.database.StoreDatabase;
import com.torsazo.companion.view.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import companion.misc.DataMap;
import companion.misc.MessageProto;
import mms.LocalAppEntity;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The store's list, search, replace and picture screens and the placeholder store screen, each
 * reached by its explicit intent (the gallery from the detail's screenshots), with the store
 * catalogue stand-in holding the tests' apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreScreensTest {
    private static final String LIST_TAG = "com.torsazo.companion.appstore.fragment.AppListFragment";
    private static final String SEARCH_TAG = "com.torsazo.companion.appstore.fragment.SearchFragment";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreCatalogue catalogue = StoreCatalogue.getInstance();
    private FakeWatch watch;
    private ServiceController<WearableService> wearable;

    @After
    public void tearDown() {
        catalogue.clear();
        if (watch != null) {
            TorsazoClient.destroy();
            wearable.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    private static AppInfo storeApp(String id, String name, String... tags) {
        AppInfo app = AppDetailActivityTest.storeApp(id, name, 1, 9);
        app.detail.tags.addAll(Arrays.asList(tags));
        return app;
    }

    /** The list of a page fragment, once it holds count rows (with its top row). */
    private static ListView list(Fragment page, int count) {
        assertTrue(MainLooperWaits.until(() -> page.getView() != null
                && ((ListView) ((ViewGroup) page.getView()).getChildAt(0)).getAdapter().getCount() == count));
        return (ListView) ((ViewGroup) page.getView()).getChildAt(0);
    }

    private static String name(ListView list, int position) {
        return ((AppInfo) list.getItemAtPosition(position)).detail.getName();
    }

    @Test
    public void theStoreListShowsTheAppsOfItsTypeUnderItsNameAndOpensTheirDetail() {
        catalogue.put(storeApp("1", "Torch"), new byte[] {1});
        catalogue.put(storeApp("2", "Chess"), new byte[] {2});
        catalogue.put(storeApp("3", "Radio"), new byte[] {3});
        catalogue.putList("hot", "3", "1");

        AppStoreListActivity screen = Robolectric.buildActivity(AppStoreListActivity.class,
                new Intent(app, AppStoreListActivity.class).putExtra("list_name", "热门").putExtra("list_type", "hot"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("热门", ((TextView) screen.findViewById(R.id.appstore_title)).getText().toString());
        ListView hot = list(screen.getSupportFragmentManager().findFragmentByTag(LIST_TAG), 3);
        assertEquals("Radio", name(hot, 1));
        assertEquals("Torch", name(hot, 2));

        shadowOf(hot).performItemClick(2);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("_id"));
        screen.findViewById(R.id.appstore_title).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchShowsTagsAndHintsRecordsTheKeywordAndListsTheResults() {
        catalogue.put(storeApp("1", "Maps", "出行", ""), new byte[] {1});
        catalogue.put(storeApp("2", "Music", "音乐"), new byte[] {2});
        AppInfo nameless = storeApp("3", "Marathon", "运动");
        nameless.packageName = null;
        catalogue.put(nameless, new byte[] {3});

        AppSearchActivity search = Robolectric.buildActivity(AppSearchActivity.class,
                new Intent(app, AppSearchActivity.class)).setup().get();
        ViewGroup tags = (ViewGroup) search.findViewById(R.id.tag_layout);
        assertTrue(MainLooperWaits.until(() -> tags.getChildCount() == 3));
        assertEquals(View.GONE, search.findViewById(R.id.app_recently_browsed_title).getVisibility());
        // The keyboard opens 500 ms after creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        EditText box = search.searchInput;
        box.setText("Ma");
        ListView hints = (ListView) search.findViewById(R.id.search_result_list);
        assertTrue(MainLooperWaits.until(() -> hints.getAdapter().getCount() == 2));
        assertEquals(1, catalogue.hintRequests());
        box.setText("Ma  ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, catalogue.hintRequests());

        box.setText("Ma");
        search.onEditorAction(box, EditorInfo.IME_ACTION_SEARCH, null);
        Fragment results = search.getSupportFragmentManager().findFragmentByTag(SEARCH_TAG);
        ListView found = list(results, 3);
        assertEquals(Arrays.asList("Maps", "Marathon"), Arrays.asList(name(found, 1), name(found, 2)));
        shadowOf(found).performItemClick(2);
        assertNull(shadowOf(search).getNextStartedActivity());
        shadowOf(found).performItemClick(1);
        assertEquals("1", shadowOf(search).getNextStartedActivity().getStringExtra("_id"));

        // A tag chip searches its tag; both keywords are in the history, newest first.
        ((TextView) tags.getChildAt(1)).performClick();
        assertEquals("Music", name(list(results, 2), 1));
        search.findViewById(R.id.refresh_history_btn).performClick();
        LinearLayout history = (LinearLayout) search.findViewById(R.id.search_history_layout);
        assertTrue(MainLooperWaits.until(() -> history.getChildCount() == 2));
        assertEquals("音乐", ((TextView) history.getChildAt(0).findViewById(R.id.tv_history_content)).getText().toString());
        search.findViewById(R.id.clear_search_histroy_btn).performClick();
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void anEmptySearchBoxSearchesNothingAndSaysSo() {
        AppSearchActivity search = Robolectric.buildActivity(AppSearchActivity.class,
                new Intent(app, AppSearchActivity.class)).setup().get();
        search.findViewById(R.id.btn_query).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.appstore_keyword_search_empty_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(0, catalogue.searchRequests());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_hint).getVisibility());
    }

    private void onTheWatch(String packageName, int versionCode) {
        StoreDatabase.getInstance(app).getLocalAppDao().insert(new LocalAppEntity(null, null, 1, null, packageName,
                null, null, null, packageName, String.valueOf(versionCode), 10L));
    }

    @Test
    public void theAppsWithANewerVersionForTheWatchAreListedAndReplacedOnTheWatch() throws Exception {
        watch = new FakeWatch("watch-node-replace", "Test Watch");
        wearable = WatchLink.connect(app, watch, "00:11:22:33:44:B6");
        // The watch's system version, as its info item gives it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("wear_version_number", 300).commit();
        AppInfo maps = storeApp("1", "Maps");
        maps.apkInfo.versionCode = 8;
        maps.apkInfo.minSystemVersion = 200;
        catalogue.put(maps, new byte[] {8, 8});
        AppInfo music = storeApp("2", "Music");
        music.apkInfo.versionCode = 9;
        music.apkInfo.minSystemVersion = 400;
        catalogue.put(music, new byte[] {9});
        AppInfo radio = storeApp("3", "Radio");
        catalogue.put(radio, new byte[] {7});
        onTheWatch(maps.packageName, 7);
        onTheWatch(music.packageName, 7);
        onTheWatch(radio.packageName, 7);

        LocalAppActivity local = Robolectric.buildActivity(LocalAppActivity.class,
                new Intent(app, LocalAppActivity.class)).setup().get();
        ListView list = (ListView) local.findViewById(R.id.app_listview);
        assertTrue(MainLooperWaits.until(() -> list.getAdapter().getCount() == 1));
        assertEquals("Maps", name(list, 0));
        assertEquals(View.VISIBLE, local.findViewById(R.id.app_bottom_bar).getVisibility());
        assertEquals("全部替换 (2.05 kB)", ((TextView) local.findViewById(R.id.right_btn)).getText().toString());

        ToggleButton autoReplace = (ToggleButton) local.findViewById(R.id.local_app_toggle);
        autoReplace.performClick();
        assertTrue(AppSettings.getInstance().isAutoReplace());

        local.findViewById(R.id.right_btn).performClick();
        assertTrue(MainLooperWaits.until(() -> {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            if (alarms.peekNextScheduledAlarm() != null) {
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            }
            return watch.awaitDataItem("wear:/package_manager/package/" + maps.packageName, 0) != null;
        }));
        MessageProto.DataItemProto item = watch.awaitDataItem("wear:/package_manager/package/" + maps.packageName, 0);
        assertTrue(DataMap.fromByteArray(item.getData()).getString("fingerprint").startsWith("8|"));
        assertTrue(MainLooperWaits.until(() -> ((AppInfo) list.getItemAtPosition(0)).status == AppInfo.STATUS_INSTALLED));

        shadowOf(list).performItemClick(0);
        assertEquals("1", shadowOf(local).getNextStartedActivity().getStringExtra("_id"));
        local.findViewById(R.id.local_app_back).performClick();
        assertTrue(local.isFinishing());
    }

    @Test
    public void anEmptyReplaceListShowsTheEmptyTextAndHidesTheBottomBar() {
        LocalAppActivity local = Robolectric.buildActivity(LocalAppActivity.class,
                new Intent(app, LocalAppActivity.class)).setup().get();
        assertTrue(MainLooperWaits.until(() -> local.findViewById(R.id.app_list_empty).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, local.findViewById(R.id.app_bottom_bar).getVisibility());
    }

    @Test
    public void aScreenshotTapOpensTheGalleryOnItWhichAnyTapCloses() {
        AppInfo maps = storeApp("1", "Maps");
        maps.detail.screenshots.addAll(Arrays.asList("http://img.example/a.png", "http://img.example/b.png",
                "http://img.example/c.png"));
        catalogue.put(maps, new byte[] {1});
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(app, AppDetailActivity.class).putExtra("_id", "1")).setup().get();
        LinearLayout shots = (LinearLayout) detail.findViewById(R.id.info_screenshots);
        assertTrue(MainLooperWaits.until(() -> shots.getChildCount() == 3));
        shots.getChildAt(2).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(BigPictureActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getIntExtra("num_id", -1));

        BigPictureActivity pictures = Robolectric.buildActivity(BigPictureActivity.class, gallery).setup().get();
        assertEquals("3/3", ((TextView) pictures.findViewById(R.id.hot_circle_text)).getText().toString());
        GalleryViewPager pager = (GalleryViewPager) pictures.findViewById(R.id.bigview);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pictures.imageUrls.get(0).startsWith("http://img.example/a.png?w="));
        pager.setCurrentItem(1);
        assertEquals("2/3", ((TextView) pictures.findViewById(R.id.hot_circle_text)).getText().toString());
        pager.galleryState.performClick();
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void withoutAnIndexTheGalleryOpensOnTheFirstImage() {
        Intent gallery = new Intent(app, BigPictureActivity.class).putStringArrayListExtra("bigPicURLList",
                new ArrayList<>(Arrays.asList("http://img.example/a.png", "http://img.example/b.png")));
        BigPictureActivity pictures = Robolectric.buildActivity(BigPictureActivity.class, gallery).setup().get();
        assertEquals("1/2", ((TextView) pictures.findViewById(R.id.hot_circle_text)).getText().toString());
    }

    @Test
    public void thePlaceholderStoreScreenClosesOnItsTitle() {
        com.torsazo.companion.AppStoreActivity placeholder = Robolectric.buildActivity(
                com.torsazo.companion.AppStoreActivity.class).setup().get();
        View title = placeholder.findViewById(R.id.appstore_placeholder_title);
        assertEquals(0x7f0e01ab, title.getId());
        title.performClick();
        assertTrue(placeholder.isFinishing());
        assertFalse(title.getVisibility() != View.VISIBLE);
    }
}
