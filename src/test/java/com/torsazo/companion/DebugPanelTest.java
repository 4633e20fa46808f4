package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.account.network.api.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.AnalyticsManager;
import companion.misc.AppPrefs;
import companion.misc.AppSettings;
import companion.misc.DebugFlags;
import companion.misc.TestModeManager;
import standin.AccountServiceStandIn;
import standin.LogServerStandIn;
import testing.MainLooperWaits;
import testing.TrackedEvents;

/**
 * The debug panel (seven quick taps on the home screen's toolbar), started with the intent
 * MainActivity sends, and the test mode its switch opens, with the account service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {
    private static final int HOTWORD_DEBUG = 1;
    private static final int OVERSEAS = 12;
    private static final int TEST_MODE = 13;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountServiceStandIn accounts = new AccountServiceStandIn();
    private final LogServerStandIn logServer = new LogServerStandIn();
    private DebugActivity panel;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // One manager a process; each test's application is a new process.
        Field instance = TestModeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        panel = Robolectric.buildActivity(DebugActivity.class, new Intent(app, DebugActivity.class)).setup().get();
        list = panel.findViewById(R.id.debug_lv);
    }

    @After
    public void tearDown() {
        accounts.stop();
        logServer.stop();
        DebugFlags.hotwordDebug = false;
        // The analytics live as long as the test JVM: they get the start's key back.
        AppSettings.setDebugEnabled(app.getResources().getBoolean(R.bool.is_oversea));
        AnalyticsManager.getInstance().init(CompanionApplication.getAppkey());
    }

    private View row(int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    private static boolean shown(View row) {
        return ((Switch) row.findViewById(R.id.debug_switch)).isChecked();
    }

    /** A tap on the row, as the list reports it. */
    private void tap(int position) {
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void aSwitchWritesItsFlagAndTheRowShowsItAfterARebind() {
        assertFalse(shown(row(HOTWORD_DEBUG)));

        tap(HOTWORD_DEBUG);

        assertTrue(DebugFlags.hotwordDebug);
        assertTrue(shown(list.getAdapter().getView(HOTWORD_DEBUG, row(HOTWORD_DEBUG), list)));
    }

    @Test
    public void theOverseasSwitchGivesLaterUploadedEventsTheNewAppKey() throws Exception {
        logServer.start();
        assertTrue(shown(row(OVERSEAS)));

        tap(OVERSEAS);

        assertFalse(AppSettings.isDebugEnabled());
        List<JSONObject> lines = TrackedEvents.deliver(logServer);
        assertEquals(AppPrefs.getAppKey(app, false), lines.get(lines.size() - 1).getString("appkey"));
    }

    private void signIn(String session) {
        AccountInfo info = new AccountInfo();
        info.setAccountId("1");
        info.setSessionId(session);
        AccountUtils.saveAccountInfo(app, info);
    }

    private void confirmTestModeOn() throws Exception {
        accounts.start();
        tap(TEST_MODE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.test_mode_open_content),
                ((TextView) confirm.findViewById(R.id.confirm_message)).getText().toString());
        confirm.findViewById(R.id.confirm_submit).performClick();
        assertTrue(MainLooperWaits.until(() -> accounts.lastRequest() != null));
        assertTrue(MainLooperWaits.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void confirmingTestModeSignsOutStoresTheFlagAndPostsTheNotification() throws Exception {
        accounts.addAccount("ann@example.com", "hash");
        String session = accounts.openSession("ann@example.com");
        signIn(session);

        confirmTestModeOn();

        AccountServiceStandIn.Recorded logout = accounts.lastRequest();
        assertEquals("/logout", logout.uri.replaceAll("\\?.*", ""));
        assertTrue(new String(logout.body, "UTF-8").contains(session));
        assertTrue(AppSettings.isTestMode(app));
        assertNull(AccountManager.getSession(app).getSessionId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.test_mode_open),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aFailedLogoutLeavesTestModeAndTheAccount() throws Exception {
        signIn("no-such-session");

        confirmTestModeOn();

        assertFalse(AppSettings.isTestMode(app));
        assertEquals("no-such-session", AccountManager.getSession(app).getSessionId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
