package com.torsazo.companion.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.NotifyBlacklistActivity;
import com.torsazo.companion.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;
import standin.BlacklistServerStandIn;

/**
 * The server blacklist refresh as CompanionApplication.appInit and MainActivity run it (the daily
 * check, then the GET with the app's volley queue) against the blacklist server stand-in, and the
 * blacklist editor that NotificationActivity's blacklist row opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDataSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlacklistServerStandIn server = new BlacklistServerStandIn();
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The app's start made today's refresh, with no server up.
        prefs().edit().putLong("last_update_time", 0).commit();
        queue = Volley.newRequestQueue(app);
        signIn("user-1");
        // The app reads the list (and moves the legacy one) before it writes to it.
        NotificationDataSetting.getBlacklistPackageName(app);
        // As CompanionApplication.onCreate does: every screen reports its page events.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop();
    }

    private void signIn(String userId) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
    }

    /** Runs the refresh the way the app start does, and waits for the server's answer. */
    private void refresh() throws Exception {
        int before = server.requests();
        assertTrue(NotificationDataSetting.needUpdateBlackListFromServer(app));
        NotificationDataSetting.updateBlackListFromServer(app, queue);
        long deadline = System.currentTimeMillis() + 10000;
        while ((server.requests() == before || prefs().getLong("last_update_time", 0) == 0)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getLong("last_update_time", 0) > 0);
    }

    private void nextDay() {
        prefs().edit().putLong("last_update_time", 0).commit();
    }

    @Test
    public void aRefreshAddsTheServerListOnceADay() throws Exception {
        NotificationDataSetting.addAppToBlackList(app, "com.mine");
        server.serve("com.mine", "com.ads", "com.game");

        refresh();

        assertEquals(Arrays.asList("com.mine", "com.ads", "com.game"),
                NotificationDataSetting.getBlacklistPackageName(app));
        assertEquals(Arrays.asList("com.mine", "com.ads", "com.game"), NotificationDataSetting.getServerBlackList(app));
        assertFalse(NotificationDataSetting.needUpdateBlackListFromServer(app));
    }

    @Test
    public void anEmptyListOrABodyThatIsNotJsonChangesNoList() throws Exception {
        server.serve("com.ads");
        refresh();
        nextDay();
        server.serve();
        refresh();
        nextDay();
        server.serveRaw("<html>busy</html>");
        refresh();

        assertEquals(Collections.singletonList("com.ads"), NotificationDataSetting.getBlacklistPackageName(app));
        assertEquals(Collections.singletonList("com.ads"), NotificationDataSetting.getServerBlackList(app));
    }

    @Test
    public void removingAnEntryKeepsLongerNamesThatStartWithIt() {
        NotificationDataSetting.addAppToBlackList(app, "com.a");
        NotificationDataSetting.addAppToBlackList(app, "com.ab");

        NotificationDataSetting.removeAppFromBlackList(app, "com.a");

        assertEquals(Collections.singletonList("com.ab"), NotificationDataSetting.getBlacklistPackageName(app));
    }

    @Test
    public void theLegacyListMovesToTheAccountKeyOnce() {
        prefs().edit().clear().commit();
        signIn("");
        NotificationDataSetting.addAppToBlackList(app, "com.old");
        signIn("user-2");

        assertEquals(Collections.singletonList("com.old"), NotificationDataSetting.getBlacklistPackageName(app));
        NotificationDataSetting.removeAppFromBlackList(app, "com.old");
        assertEquals(Collections.emptyList(), NotificationDataSetting.getBlacklistPackageName(app));
        assertEquals("", prefs().getString("blacklist_user-2", null));
        assertTrue(prefs().getString("message_blacklist", "").contains("com.old"));
    }

    private void installLauncherApp(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.nonLocalizedLabel = label;
    }

    private View row(ListView list, String label) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.notify_blacklist_label)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void anAppSwitchedOffInTheEditorIsNotAddedBackByTheNextRefresh() throws Exception {
        installLauncherApp("com.ads", "Ads");
        installLauncherApp("com.game", "Game");
        server.serve("com.ads");
        refresh();

        NotifyBlacklistActivity editor = Robolectric.buildActivity(NotifyBlacklistActivity.class).setup().get();
        ListView list = editor.findViewById(R.id.notify_blacklist_list);
        View ads = row(list, "Ads");
        assertEquals(R.drawable.toggle_on, shadowOf(((android.widget.ImageView)
                ads.findViewById(R.id.notify_blacklist_switch)).getDrawable()).getCreatedFromResId());
        ads.findViewById(R.id.notify_blacklist_switch).performClick();
        row(list, "Game").findViewById(R.id.notify_blacklist_switch).performClick();
        assertEquals(Collections.singletonList("com.game"), NotificationDataSetting.getBlacklistPackageName(app));

        nextDay();
        refresh();

        assertEquals(Collections.singletonList("com.game"), NotificationDataSetting.getBlacklistPackageName(app));
    }
}
