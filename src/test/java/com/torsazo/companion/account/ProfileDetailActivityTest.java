package com.torsazo.companion.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import standin.AccountServiceStandIn;
import testing.MainLooperWaits;

/**
 * The profile screen as it is started by its intent, with the account service stand-in answering
 * the upload and the watch's connected flag as TransmitionClient keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActivityTest {

    private static final String PHONE = "13800000000";

    private final AccountServiceStandIn service = new AccountServiceStandIn();
    private Application app;
    private ProfileDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service.start();
        service.addAccount(PHONE, "hash");
    }

    @After
    public void tearDown() {
        TransmitionClient.getInstance().setIsConnected(false);
        service.stop();
    }

    private void open(String sessionId) {
        AccountInfo info = new AccountInfo();
        info.setPhoneNumber(PHONE);
        info.setSessionId(sessionId);
        info.setHeight("170");
        AccountUtils.saveAccountInfo(app, info);
        activity = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent(app, ProfileDetailActivity.class)).setup().get();
    }

    /** Taps the row, sets the dialog's picker to index and presses its finish button. */
    private void choose(int row, int index) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(index);
        dialog.findViewById(R.id.finish_btn).performClick();
    }

    private List<AccountServiceStandIn.Recorded> updates() {
        return service.requests().stream().filter(r -> r.uri.startsWith("/info/update")).collect(Collectors.toList());
    }

    private Intent goalCommand() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (DataSyncService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void heightChangedThenBackIsUploadedOnceAndStored() {
        open(service.openSession(PHONE));
        choose(R.id.ll_height, 111);
        assertEquals("181cm", ((TextView) activity.findViewById(R.id.height)).getText().toString());

        activity.onBackPressed();

        assertTrue(MainLooperWaits.until(() -> "181".equals(AccountManager.getInstance(app).getAccountInfo().getHeight())));
        assertEquals(1, updates().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDayPastTheEndOfTheMonthIsStoredAsItsLastDay() {
        open(service.openSession(PHONE));
        activity.findViewById(R.id.ll_birthday).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(21);
        ((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(3);
        ((NumberPicker) dialog.findViewById(R.id.day_picker)).setValue(30);
        dialog.findViewById(R.id.finish_birth_btn).performClick();
        assertEquals("1921.4.30", ((TextView) activity.findViewById(R.id.birthday)).getText().toString());

        activity.onBackPressed();

        assertTrue(MainLooperWaits.until(() -> "1921.4.30".equals(AccountManager.getInstance(app).getAccountInfo().getBirthday())));
    }

    @Test
    public void failedUploadLeavesTheStoredAccount() throws Exception {
        open("expired-session");
        choose(R.id.ll_height, 111);

        activity.onBackPressed();

        assertTrue(MainLooperWaits.until(() -> updates().size() == 1));
        long end = System.currentTimeMillis() + 500;
        MainLooperWaits.until(() -> System.currentTimeMillis() > end);
        assertEquals("170", AccountManager.getInstance(app).getAccountInfo().getHeight());
    }

    @Test
    public void failedUploadOnBackIsReported() {
        open("expired-session");
        choose(R.id.ll_height, 111);

        activity.onBackPressed();

        assertTrue(MainLooperWaits.until(() -> app.getString(R.string.request_fail).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void stepGoalWithTheWatchConnectedIsStoredAndSentToTheWatch() {
        open(service.openSession(PHONE));
        TransmitionClient.getInstance().setIsConnected(true);

        choose(R.id.ll_step_goal, 7);

        assertEquals(12000, AccountManager.getInstance(app).getStepGoal());
        assertEquals("12000 steps", ((TextView) activity.findViewById(R.id.step_goal)).getText().toString());
        Intent command = goalCommand();
        assertEquals("cmd_send_goal", command.getStringExtra("command"));
        assertEquals(12000, command.getIntExtra("value", 0));
    }

    @Test
    public void stepGoalWithTheWatchDisconnectedShowsTheToastAndStoresNothing() {
        open(service.openSession(PHONE));
        activity.findViewById(R.id.ll_step_goal).performClick();
        assertEquals(app.getString(R.string.set_step_goal_failed), ShadowToast.getTextOfLatestToast());

        // the watch drops while the dialog is open
        TransmitionClient.getInstance().setIsConnected(true);
        activity.findViewById(R.id.ll_step_goal).performClick();
        TransmitionClient.getInstance().setIsConnected(false);
        ShadowToast.reset();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(7);
        dialog.findViewById(R.id.finish_btn).performClick();

        assertEquals(app.getString(R.string.set_step_goal_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(8000, AccountManager.getInstance(app).getStepGoal());
        assertNull(goalCommand());
    }
}
