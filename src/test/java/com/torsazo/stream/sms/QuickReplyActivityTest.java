package com.torsazo.stream.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import com.torsazo.companion.R;
import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.SmsUris;
import companion.misc.TrackerConfigFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickReplyActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As CompanionApplication.onCreate does: every screen reports its page events.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
    }

    private long addPreset(String text) {
        ContentValues values = new ContentValues();
        values.put("quickmessage_message", text);
        Uri uri = app.getContentResolver().insert(SmsUris.QuickMessages.CONTENT_URI, values);
        return Long.parseLong(SmsUris.QuickMessages.extractId(uri));
    }

    /** Started as NotificationActivity's quick-reply row starts it. */
    private QuickReplyActivity launch() {
        return Robolectric.buildActivity(QuickReplyActivity.class,
                new Intent(app, QuickReplyActivity.class)).setup().get();
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void addButtonStoresAPresetThatTheListShows() {
        QuickReplyActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_qm_center_layout).getVisibility());

        activity.findViewById(R.id.add_qm_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.QuickReplyEditText)).setText("Running late");
        assertEquals("148", ((TextView) dialog.findViewById(R.id.QuickReplyCounterTextView))
                .getText().toString());
        dialog.findViewById(R.id.confirm_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Running late", row(list, 0));
        assertEquals(app.getString(R.string.message_presets_add_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comingBackToTheScreenClosesTheListOfTheLastVisit() {
        addPreset("Yes");
        ActivityController<QuickReplyActivity> controller = Robolectric.buildActivity(QuickReplyActivity.class,
                new Intent(app, QuickReplyActivity.class)).setup();
        ListView list = controller.get().findViewById(R.id.list);
        Cursor first = ((SimpleCursorAdapter) list.getAdapter()).getCursor();

        controller.pause().stop().restart().start().resume();

        assertTrue(first.isClosed());
        assertEquals("Yes", row(list, 0));
    }

    @Test
    public void theEleventhPresetIsRefused() {
        for (int i = 0; i < 10; i++) {
            addPreset("Preset " + i);
        }
        QuickReplyActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.add_menu_item);

        assertEquals(app.getString(R.string.max_quick_reply_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void moveToTopListsThatPresetFirst() {
        addPreset("Yes");
        addPreset("No");
        final long last = addPreset("Call me later");
        QuickReplyActivity activity = launch();
        final ListView list = activity.findViewById(R.id.list);

        activity.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(2), 2, last);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Call me later", row(list, 0));
        assertEquals("Yes", row(list, 1));
    }
}
