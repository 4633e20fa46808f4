package com.torsazo.companion.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.server.StoreCatalogue;
import com.torsazo.companion.appstore.ui.fragment.AppListFragment;
import com.torsazo.companion.view.ToggleButton;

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

import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The store home with its category pages, my apps and the store settings, each reached by the
 * intent the store uses, with the store catalogue stand-in holding the tests' categories and apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreActivityTest {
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

    private AppStoreActivity openHome(Intent intent) {
        AppStoreActivity home = Robolectric.buildActivity(AppStoreActivity.class, intent).setup().get();
        // The first load, 500 ms after creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /** The list of the page whose category is query, once it holds count rows (with its top row). */
    private static ListView page(FragmentActivity activity, String query, int count) {
        ListView[] list = new ListView[1];
        assertTrue(MainLooperWaits.until(() -> {
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (page instanceof AppListFragment && query.equals(((AppListFragment) page).getQueryText())
                        && page.getView() != null) {
                    list[0] = (ListView) ((ViewGroup) page.getView()).getChildAt(0);
                    return list[0].getAdapter() != null && list[0].getAdapter().getCount() == count;
                }
            }
            return false;
        }));
        return list[0];
    }

    private static String name(ListView list, int position) {
        return ((AppInfo) list.getItemAtPosition(position)).detail.getName();
    }

    @Test
    public void theHomeHasATabPerCategoryBehindTheHomeTabAndItsPagesOpenTheirApps() {
        catalogue.putCategory(new AppCategory(1, "工具"));
        catalogue.putCategory(new AppCategory(2, "游戏"));
        AppInfo torch = AppDetailActivityTest.storeApp("1", "Torch", 1, 9);
        torch.detail.downloadCount = 5;
        catalogue.put(torch, new byte[] {1});
        catalogue.put(AppDetailActivityTest.storeApp("2", "Chess", 2, 9), new byte[] {2});

        ActivityController<AppStoreActivity> screen = Robolectric.buildActivity(AppStoreActivity.class,
                new Intent(app, AppStoreActivity.class)).setup();
        AppStoreActivity home = screen.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.appstore_progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(MainLooperWaits.until(() -> home.findViewById(R.id.appstore_content).getVisibility() == View.VISIBLE));

        ViewPager pager = (ViewPager) home.findViewById(R.id.appstore_pager);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.appstore_tab)).getChildAt(0);
        assertEquals("首页", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("工具", ((TextView) tabs.getChildAt(1)).getText().toString());
        ListView homeList = page(home, String.valueOf(Integer.MAX_VALUE), 3);
        assertEquals("Chess", name(homeList, 1));
        assertEquals("Torch", name(homeList, 2));

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        ListView games = page(home, "2", 2);
        assertEquals("Chess", name(games, 1));
        shadowOf(games).performItemClick(1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("_id"));

        // Coming back from the detail keeps the page.
        screen.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        home.findViewById(R.id.appstore_back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheErrorTextAndATapLoadsAgain() {
        catalogue.setAvailable(false);
        AppStoreActivity home = openHome(new Intent(app, AppStoreActivity.class));
        TextView error = (TextView) home.findViewById(R.id.appstore_error);
        assertTrue(MainLooperWaits.until(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, home.findViewById(R.id.appstore_content).getVisibility());

        catalogue.setAvailable(true);
        catalogue.putCategory(new AppCategory(4, "健康"));
        error.performClick();
        assertTrue(MainLooperWaits.until(() -> home.findViewById(R.id.appstore_content).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.appstore_pager)).getAdapter().getCount());
    }

    @Test
    public void myAppsOpensFromTheHomeWithItsTabsBadgesAndSettings() {
        AppStoreActivity home = openHome(new Intent(app, AppStoreActivity.class).putExtra("entry_key", "nav_mine"));
        Intent mineIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(MineAppActivity.class.getName(), mineIntent.getComponent().getClassName());

        MineAppActivity mine = Robolectric.buildActivity(MineAppActivity.class, mineIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mine.findViewById(R.id.mine_badge).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.download_badge).getVisibility());
        int orange = app.getResources().getColor(R.color.titleBackgroundOrange);
        assertEquals(orange, mine.mineTabText.getCurrentTextColor());

        mine.findViewById(R.id.layout_mine_tab_download).performClick();
        assertEquals(1, mine.viewPager.getCurrentItem());
        assertEquals(orange, mine.downloadTabText.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.textColorNormal), mine.mineTabText.getCurrentTextColor());

        mine.findViewById(R.id.layout_mine_tab_setting).performClick();
        assertEquals(AppStoreSettingActivity.class.getName(),
                shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        mine.findViewById(R.id.appstore_title_return).performClick();
        assertTrue(mine.isFinishing());
    }

    @Test
    public void anAppInstalledThroughTheStoreIsUnderMyAppsWhenTheyOpenAgain() throws Exception {
        watch = new FakeWatch("watch-node-mine", "Test Watch");
        wearable = WatchLink.connect(app, watch, "00:11:22:33:44:B5");
        catalogue.put(AppDetailActivityTest.storeApp("61", "Timer", 1, 9), new byte[] {6, 1});

        ActivityController<MineAppActivity> first = Robolectric.buildActivity(MineAppActivity.class).setup();
        page(first.get(), String.valueOf(AppCategory.MINE), 1);
        first.pause().stop().destroy();

        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(app, AppDetailActivity.class).putExtra("_id", "61")).setup().get();
        assertTrue(MainLooperWaits.until(() -> detail.appEntity != null));
        detail.findViewById(R.id.install_button).performClick();
        assertTrue(MainLooperWaits.until(() -> {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            if (alarms.peekNextScheduledAlarm() != null) {
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            }
            return detail.appEntity.status == AppInfo.STATUS_INSTALLED;
        }));

        MineAppActivity mine = Robolectric.buildActivity(MineAppActivity.class).setup().get();
        assertTrue(MainLooperWaits.until(() -> mine.findViewById(R.id.mine_badge).getVisibility() == View.VISIBLE));
        assertEquals("1", ((TextView) mine.findViewById(R.id.mine_badge)).getText().toString());
        ListView mineList = page(mine, String.valueOf(AppCategory.MINE), 2);
        assertEquals("Timer", name(mineList, 1));
        assertEquals(AppInfo.STATUS_INSTALLED, ((AppInfo) mineList.getItemAtPosition(1)).status);
    }

    private static boolean on(ToggleButton toggle) {
        return shadowOf(toggle.getDrawable()).getCreatedFromResId() == com.torsazo.companion.R.drawable.toggle_on;
    }

    @Test
    public void eachSettingIsStoredAndReadBackWhenTheSettingsOpenAgain() {
        AppStoreSettingActivity settings = Robolectric.buildActivity(AppStoreSettingActivity.class).setup().get();
        ToggleButton autoUpdate = (ToggleButton) settings.findViewById(R.id.auto_update_toggle);
        ToggleButton wifiOnly = (ToggleButton) settings.findViewById(R.id.wifi_only_toggle);
        ToggleButton push = (ToggleButton) settings.findViewById(R.id.push_toggle);
        assertTrue(on(autoUpdate) && on(wifiOnly) && on(push));
        assertEquals(app.getString(R.string.appstore_disconnected),
                ((TextView) settings.findViewById(R.id.setting_status)).getText().toString());

        autoUpdate.performClick();
        wifiOnly.performClick();
        push.performClick();
        com.torsazo.companion.appstore.util.AppSettings.getInstance().setAutoReplace(true);
        settings.findViewById(R.id.setting_back).performClick();
        assertTrue(settings.isFinishing());

        AppStoreSettingActivity again = Robolectric.buildActivity(AppStoreSettingActivity.class).setup().get();
        assertTrue(!on((ToggleButton) again.findViewById(R.id.auto_update_toggle))
                && !on((ToggleButton) again.findViewById(R.id.wifi_only_toggle))
                && !on((ToggleButton) again.findViewById(R.id.push_toggle)));
        assertEquals(app.getString(R.string.appstore_connected),
                ((TextView) again.findViewById(R.id.setting_status)).getText().toString());
    }
}
