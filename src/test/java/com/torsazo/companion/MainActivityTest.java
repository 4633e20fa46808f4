package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.payment.BindAlipayActivity;
import com.torsazo.companion.weather.WeatherLocationActivity;
import com.torsazo.health.companion.HealthCenterActivity;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ActionInfo;
import companion.misc.AppPrefs;
import companion.misc.HealthRecordManager;
import companion.misc.ImageLoadUtil;
import companion.misc.JsonUtils;
import companion.misc.PopResponse;
import companion.misc.UpdateAgent;
import companion.misc.LogManager2;
import standin.AccountServiceStandIn;
import standin.ReleaseServerStandIn;
import testing.MainLooperWaits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The home screen as StartEntry opens it for a signed-in, paired user: its tiles, drawer,
 * developer mode and debug entry. The build is the overseas one (is_oversea) unless a test makes
 * the home build.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends MainActivity> controller;
    private ActivityController<HealthCenterActivity> healthCenter;

    @Before
    public void freshPopUps() {
        // One pop-up queue per process; each test has a new application.
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
    }

    @After
    public void closeTheScreen() {
        if (healthCenter != null) {
            healthCenter.pause().stop().destroy();
        }
        // Its listeners on the app's singletons (pop-ups, data events, health data) go with it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static Intent fromStartEntry(Application app) {
        return new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private MainActivity open() {
        return open(Robolectric.buildActivity(MainActivity.class, fromStartEntry(app)));
    }

    private MainActivity open(ActivityController<? extends MainActivity> controller) {
        this.controller = controller;
        MainActivity home = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private void signIn() {
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-1");
        AccountUtils.saveAccountInfo(app, account);
    }

    /** The home build's screen: R.bool.is_oversea is false for it. */
    public static class HomeBuildMainActivity extends MainActivity {
        private Resources home;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (home == null && base != null) {
                home = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.is_oversea ? false : super.getBoolean(id);
                    }
                };
            }
            return home != null ? home : base;
        }
    }

    private static RecyclerView.ViewHolder tile(MainActivity home, int position) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
        RecyclerView.Adapter adapter = grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The tiles' titles as the grid binds them, in order. */
    private static List<String> tiles(MainActivity home) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) tile(home, i).itemView.findViewById(R.id.title_tv)).getText().toString());
        }
        return titles;
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(app.getString(id));
        }
        return titles;
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theOverseasHomeListsItsTilesInOrderAndATileOpensItsScreen() {
        signIn();
        MainActivity home = open();

        assertEquals(titles(R.string.item_notification_center, R.string.item_watchface_center,
                R.string.item_glance_center, R.string.item_appstore, R.string.item_health_center,
                R.string.item_weather_center, R.string.label_music_manager, R.string.item_recorder,
                R.string.fit_title, R.string.magic_taxi, R.string.item_help_center), tiles(home));
        assertEquals(app.getString(R.string.device_wait),
                ((TextView) home.findViewById(R.id.device_name)).getText().toString());

        tile(home, 5).itemView.performClick();
        assertEquals(WeatherLocationActivity.class.getName(), nextStarted());
    }

    @Test
    public void theHealthTileWithoutAnAccountOpensTheSignInHome() {
        MainActivity home = open();
        tile(home, 4).itemView.performClick();
        assertEquals(AccountHomeActivity.class.getName(), nextStarted());
    }

    /** Taps the Health tile and starts the health center from the intent it sent. */
    private HealthCenterActivity openHealthCenter(MainActivity home) {
        tile(home, 4).itemView.performClick();
        Intent health = shadowOf(app).getNextStartedActivity();
        assertEquals(HealthCenterActivity.class.getName(), health.getComponent().getClassName());
        healthCenter = Robolectric.buildActivity(HealthCenterActivity.class, health).setup();
        return healthCenter.get();
    }

    @Test
    public void theHealthTileOfAnAccountWithNoHealthDataOpensTheHealthCenterOnToday() {
        // One per process, with the statistics of the store it read first; this test's store is empty.
        ReflectionHelpers.setStaticField(HealthRecordManager.class, "instance", null);
        signIn();
        HealthCenterActivity health = openHealthCenter(open());
        assertEquals(1, ((ViewPager) health.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertFalse(health.isFinishing());
    }

    @Test
    public void decliningTheHealthAgreementClosesTheHealthCenterAndItAsksAgainOnTheNextOpen() {
        signIn();
        MainActivity home = open();
        HealthCenterActivity health = openHealthCenter(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.agreement_decline).performClick();
        assertTrue(health.isFinishing());
        healthCenter.pause().stop().destroy();

        health = openHealthCenter(home);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.agreement_accept).performClick();
        assertFalse(health.isFinishing());
    }

    @Test
    public void aHomeBuildWithAnNfcWatchPutsTheTicpayTileAtIndexFive() {
        signIn();
        app.getSharedPreferences("settings", 0).edit().putBoolean("wear_has_nfc_feature", true).commit();
        MainActivity home = open(ActivityController.of(new HomeBuildMainActivity(), fromStartEntry(app)));

        assertEquals(titles(R.string.item_notification_center, R.string.item_watchface_center,
                R.string.item_glance_center, R.string.item_appstore, R.string.item_health_center,
                R.string.label_tic_pay, R.string.item_weather_center, R.string.label_music_manager,
                R.string.item_recorder, R.string.label_wechat_sport, R.string.magic_taxi,
                R.string.item_wenwen_store, R.string.item_ticmirror, R.string.item_help_center), tiles(home));
    }

    @Test
    public void aTelephonyWatchAddsTheThreeGTileTwoPlacesFromTheEnd() {
        signIn();
        app.getSharedPreferences("settings", 0).edit().putString("wear_model", "Ticwatch2-3G").commit();
        List<String> titles = tiles(open());

        assertEquals(12, titles.size());
        assertEquals(app.getString(R.string.item_3g_center), titles.get(titles.size() - 3));
        assertEquals(titles(R.string.magic_taxi, R.string.item_help_center), titles.subList(10, 12));
    }

    @Test
    public void theDrawersAboutItemOpensAbout() {
        signIn();
        MainActivity home = open();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);

        assertTrue(drawer.getMenu().performIdentifierAction(R.id.about_ticwear, 0));
        assertEquals(AboutActivity.class.getName(), nextStarted());
    }

    private static void tapToolbar(Toolbar toolbar, int times) {
        for (int i = 0; i < times; i++) {
            toolbar.performClick();
        }
    }

    @Test
    public void sevenQuickToolbarTapsOpenTheDebugPanelButNotWithAGapOverHalfASecond() throws Exception {
        signIn();
        MainActivity home = open();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);

        // The screen times the taps by the wall clock.
        tapToolbar(toolbar, 7);
        assertEquals(DebugActivity.class.getName(), nextStarted());

        Thread.sleep(600);
        tapToolbar(toolbar, 3);
        Thread.sleep(600);
        tapToolbar(toolbar, 4);
        assertNull(nextStarted());

        toolbar.performLongClick();
        assertEquals("overseas : " + LogManager2.getLogDir(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourTapsOnTheVersionAndOpenTurnOnDeveloperModeAndShowMoreSettings() {
        signIn();
        MainActivity home = open();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        TextView version = (TextView) home.findViewById(R.id.version_tv);
        assertTrue(version.getText().toString().startsWith("v"));
        assertFalse(drawer.getMenu().findItem(R.id.more_setting).isVisible());

        for (int i = 0; i < 3; i++) {
            version.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        version.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPrefs.isDevelopMode(app));
        assertTrue(drawer.getMenu().findItem(R.id.more_setting).isVisible());
    }

    @Test
    public void theBatteryStripShowsWhileTheAppIsNotExemptAndOpensBatteryOptimisation() {
        signIn();
        MainActivity home = open();
        View strip = home.findViewById(R.id.layout_battery_optimize);
        assertEquals(View.VISIBLE, strip.getVisibility());

        strip.performClick();
        assertEquals(BatteryOptimizeActivity.class.getName(), nextStarted());
    }

    private MainActivity openHomeBuild(Intent intent) {
        return open(ActivityController.of(new HomeBuildMainActivity(), intent));
    }

    @Test
    public void writingTheWatchsNfcFlagAddsTheTicpayTile() {
        signIn();
        MainActivity home = openHomeBuild(fromStartEntry(app));
        assertFalse(tiles(home).contains(app.getString(R.string.label_tic_pay)));

        app.getSharedPreferences("settings", 0).edit().putBoolean("wear_has_nfc_feature", true).commit();
        assertEquals(app.getString(R.string.label_tic_pay), tiles(home).get(5));
    }

    /** The titles the grid shows now, as laid out on the screen. */
    private static List<String> shownTiles(MainActivity home) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            titles.add(holder == null ? null
                    : ((TextView) holder.itemView.findViewById(R.id.title_tv)).getText().toString());
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theStoreTileTakesTheNewTitleWhenTheWatchChangesFromAnAimokeModel() {
        signIn();
        String aimokeStore = app.getString(R.string.item_aimoke_store);
        String store = app.getString(R.string.item_wenwen_store);
        for (String model : new String[] {"Ticwatch2", "Ticwatch2-3G"}) {
            app.getSharedPreferences("settings", 0).edit().putString("wear_model", "Aimoke A1")
                    .putString("bluetooth_device_name", "Aimoke").commit();
            MainActivity home = openHomeBuild(fromStartEntry(app));
            assertTrue(shownTiles(home).contains(aimokeStore));

            app.getSharedPreferences("settings", 0).edit().putString("wear_model", model)
                    .putString("bluetooth_device_name", model).commit();
            List<String> shown = shownTiles(home);
            assertFalse(model, shown.contains(aimokeStore));
            assertEquals(model, shown.indexOf(app.getString(R.string.item_ticmirror)) - 1, shown.indexOf(store));
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void aHomeWatchJustPairedWithAlipayNotBoundOpensTheAlipayBinding() throws Exception {
        AccountServiceStandIn service = new AccountServiceStandIn();
        service.start();
        try {
            AccountInfo account = new AccountInfo();
            account.setAccountId("acc-1");
            account.setWwid("wwid-7");
            AccountUtils.saveAccountInfo(app, account);
            openHomeBuild(fromStartEntry(app).putExtra(MainActivity.WATCH_PAIRED, true));

            assertTrue(MainLooperWaits.until(() -> shadowOf(app).peekNextStartedActivity() != null));
            assertEquals(BindAlipayActivity.class.getName(), nextStarted());
        } finally {
            service.stop();
        }
    }

    @Test
    public void anExpiredSessionInTheAccountAnswerSignsTheUserOut() throws Exception {
        AccountServiceStandIn service = new AccountServiceStandIn();
        service.start();
        try {
            AccountInfo account = new AccountInfo();
            account.setAccountId("acc-1");
            account.setSessionId("session-the-server-forgot");
            AccountUtils.saveAccountInfo(app, account);
            open();

            assertTrue(MainLooperWaits.until(() -> AccountManager.getInstance(app).getAccountId() == null));
            assertEquals(app.getString(R.string.account_expired), ShadowToast.getTextOfLatestToast());
            assertTrue(service.lastRequest().uri.contains("sessionId=session-the-server-forgot"));
        } finally {
            service.stop();
        }
    }

    /** The home build's screen, opened with one pop ad fetched and its image in the cache. */
    private MainActivity openWithCachedAd(PopResponse ad) throws Exception {
        AppPrefs.savePopList(JsonUtils.toJson(Collections.singletonList(ad)));
        File image = new File(ImageLoadUtil.getImagePath(ad));
        image.getParentFile().mkdirs();
        image.createNewFile();
        return openHomeBuild(fromStartEntry(app));
    }

    @Test
    public void aCachedPopAdWithItsImageOpensTheAdScreenOnceADay() throws Exception {
        signIn();
        AppPrefs.setGuidePopupsShown(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PopResponse ad = new PopResponse();
        ad.id = 7;
        ad.imageUrl = "http://ads.example/pop7.png";
        ad.title = "Pop 7";
        ad.adButtons = new ArrayList<>();
        ad.action = new ActionInfo();
        ad.action.link = "http://ads.example/7";
        openWithCachedAd(ad);

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(3, shown.getIntExtra("type", 0));
        assertEquals(7, JsonUtils.fromJson(shown.getStringExtra("response"), PopResponse.class).id);

        controller.pause().stop().destroy();
        openWithCachedAd(ad);
        assertNull(nextStarted());
    }

    @Test
    public void openedFromTheUpdateNotificationTheScreenChecksForAnUpdate() throws Exception {
        ReleaseServerStandIn server = new ReleaseServerStandIn(ReleaseServerStandIn.UPDATE_HOST);
        server.start();
        try {
            // One of each per process; each test has a new application.
            ReflectionHelpers.setStaticField(UpdateAgent.class, "instance", null);
            ReflectionHelpers.setStaticField(OtaUpdateManager.class, "instance", null);
            OtaUpdateManager.getInstance().init(app);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName =
                    "1.0.0_intl_a3";
            server.release("mercury_oversea_companion", "alpha", 2, "2.0", "Faster sync", "companion-2.0.apk",
                    "an apk".getBytes(StandardCharsets.UTF_8));
            signIn();
            open(Robolectric.buildActivity(MainActivity.class,
                    fromStartEntry(app).setAction("com.torsazo.companion.action.CHECK_UPDATE")));

            assertTrue(MainLooperWaits.until(() -> shadowOf(app).peekNextStartedActivity() != null));
            Intent update = shadowOf(app).getNextStartedActivity();
            assertEquals(PushAdActivity.class.getName(), update.getComponent().getClassName());
            assertEquals(2, update.getIntExtra("type", 0));
        } finally {
            server.stop();
        }
    }
}
