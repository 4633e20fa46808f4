package com.torsazo.companion.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.R;

import companion.misc.AppPrefs;
import companion.misc.ConfirmDialog;
import companion.misc.ContactPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The pop-up queue as the main screen drives it: one task per showNext, in priority order.
 */
@RunWith(RobolectricTestRunner.class)
public class PopUpQueueTest {

    private Application app;
    private Activity main;
    private final List<Integer> messages = new ArrayList<>();
    private Handler uiHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One per process; each test has a new application.
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
        main = Robolectric.buildActivity(Activity.class).setup().get();
        uiHandler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
    }

    private void watchModel(String model) {
        // As DeviceInfoUploader stores the watch's model.
        app.getSharedPreferences("settings", 0).edit().putString(AppPrefs.KEY_WEAR_MODEL, model).commit();
    }

    /** MainActivity's pass: show the next pop-up, then its own dialog code re-enables the queue. */
    private void showNext(PopUpMananger popUps) {
        popUps.showNext(main, uiHandler);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSavedTaskListBringsQueuedTasksBackInPriorityOrder() {
        watchModel("Watch 4G");
        AppPrefs.setSavedTaskList("62"); // AD, then VIDEO, from an earlier run

        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.setActive(true);
        showNext(popUps);

        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAdActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("type", 0));
        assertEquals("6", AppPrefs.getSavedTaskList());
        assertTrue(messages.isEmpty());
        PushAdActivity guide = Robolectric.buildActivity(PushAdActivity.class, video).setup().get();
        assertTrue(guide.findViewById(R.id.push_ad_image).isShown());
        guide.findViewById(R.id.push_ad_close).performClick();
        assertTrue(guide.isFinishing());

        popUps.setPopUpShowing(false);
        showNext(popUps);
        assertEquals("[1026]", messages.toString());
        assertEquals("", AppPrefs.getSavedTaskList());
    }

    @Test
    public void showNextDoesNothingWhileInactiveOrWhileAPopUpShows() {
        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.addTask(PopUpMananger.PopUpTask.AD);

        popUps.setActive(false);
        assertFalse(popUps.canShowPopUp());
        showNext(popUps);
        popUps.setActive(true);
        popUps.setPopUpShowing(true);
        assertFalse(popUps.canShowPopUp());
        showNext(popUps);
        assertTrue(messages.isEmpty());
        assertEquals("6", AppPrefs.getSavedTaskList());

        popUps.setPopUpShowing(false);
        assertTrue(popUps.canShowPopUp());
        showNext(popUps);
        assertEquals("[1026]", messages.toString());
        assertFalse(popUps.canShowPopUp());
    }

    @Test
    public void theVideoGuideShowsOnceAndOnlyForTelephonyWatches() {
        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.setActive(true);
        watchModel("Watch E");
        popUps.addTask(PopUpMananger.PopUpTask.VIDEO);
        showNext(popUps);
        assertNull(shadowOf(app).getNextStartedActivity());

        watchModel("Watch LTE");
        for (int i = 0; i < 2; i++) {
            popUps.addTask(PopUpMananger.PopUpTask.VIDEO);
            popUps.setPopUpShowing(false);
            showNext(popUps);
        }
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("type", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theMiuiWarningShowsOnceOnXiaomiPhones() {
        ShadowBuild.setManufacturer("Xiaomi");
        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.setActive(true);
        popUps.addTask(PopUpMananger.PopUpTask.MIUI);
        showNext(popUps);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.noti_miui_warning_title),
                ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString());
        TextView warning = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.confirm_content)).getChildAt(0);
        assertEquals(app.getString(R.string.noti_miui_warning_content), warning.getText().toString());
        popUps.cancelAll();
        assertFalse(dialog.isShowing());

        popUps.addTask(PopUpMananger.PopUpTask.MIUI);
        popUps.setPopUpShowing(false);
        showNext(popUps);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theContactErrorDialogsCancelOpensTheHelpPage() {
        PopUpMananger popUps = PopUpMananger.getInstance();
        popUps.setActive(true);
        // As ContactUpdateService offers it after a failed sync.
        popUps.offerTask(PopUpMananger.PopUpTask.CONTACT);
        ContactPreferences.setMessageSeen(app, false);
        showNext(popUps);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.contact_error_title),
                ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString());
        dialog.findViewById(R.id.confirm_cancel).performClick();

        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(app.getString(R.string.contact_help_url), help.getStringExtra("url"));
        assertFalse(help.getBooleanExtra("can_goback", true));
        assertFalse(dialog.isShowing());
    }
}
