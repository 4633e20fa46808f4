package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.feedback.FeedbackFormActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FakeWatch;
import standin.LogServerStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The feedback form in its host screen, and the watch's reports that its BugReportReceiver takes
 * to the feedback hub. The form's submit is followed up to its checks; one that passes them first
 * asks UpdateAgent and the update server, and the upload itself is tested from the watch's reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-1", "Test Watch");
    private final LogServerStandIn server = new LogServerStandIn();
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        // The watch on the node service, as the app runs it.
        wearable = WatchLink.connect(app, watch, WATCH);
    }

    @After
    public void tearDown() {
        server.stop();
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private FeedbackFormActivity open() {
        return Robolectric.buildActivity(FeedbackFormActivity.class, new Intent(app, FeedbackFormActivity.class)
                .putExtra(FeedbackFragment.TITLE_KEY, "Watch")
                .putExtra(FeedbackFragment.SUB_TITLE_KEY, "Battery")).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String submit(FeedbackFormActivity form) {
        form.findViewById(R.id.commit_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString();
    }

    @Test
    public void theFormShowsTypeAndSubtitleAndCountsTheText() {
        FeedbackFormActivity form = open();

        assertEquals("Watch > Battery", text(form, R.id.feedback_type));
        assertEquals("0/200", text(form, R.id.desc_count));
        ((EditText) form.findViewById(R.id.edit_content)).setText("Drains fast");
        assertEquals("11/200", text(form, R.id.desc_count));
    }

    @Test
    public void anEmptyTextStopsTheSubmit() {
        assertEquals(app.getString(R.string.msg_feedback_empty), submit(open()));
    }

    @Test
    public void anEmptyContactStopsTheSubmit() {
        FeedbackFormActivity form = open();
        ((EditText) form.findViewById(R.id.edit_content)).setText("Drains fast");

        assertEquals(app.getString(R.string.msg_contact_empty), submit(form));
    }

    @Test
    public void uploadingTheWatchLogsNeedsTheWatch() {
        FeedbackFormActivity form = open();
        ((EditText) form.findViewById(R.id.edit_content)).setText("Drains fast");
        ((EditText) form.findViewById(R.id.contact_edit)).setText("me@example.com");

        assertTrue(((CheckBox) form.findViewById(R.id.check_box)).isChecked());
        assertEquals(app.getString(R.string.msg_bt_disconnect), submit(form));
    }

    @Test
    public void withoutTheWatchLogsASubmitNeedsANetwork() {
        FeedbackFormActivity form = open();
        ((EditText) form.findViewById(R.id.edit_content)).setText("Drains fast");
        ((EditText) form.findViewById(R.id.contact_edit)).setText("me@example.com");
        CheckBox logs = (CheckBox) form.findViewById(R.id.check_box);

        // Unchecking asks first; cancel keeps the box checked, confirm leaves it off.
        logs.setChecked(false);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_not_upload_tip),
                ((TextView) ask.findViewById(R.id.confirm_message)).getText().toString());
        ask.findViewById(R.id.confirm_cancel).performClick();
        assertTrue(logs.isChecked());
        logs.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();
        assertFalse(logs.isChecked());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(app.getString(R.string.msg_network_disable), submit(form));
    }

    /** feedback.json as the form's submit writes it, in the feedback folder on external storage. */
    private static void writeFeedbackJson() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "feedback");
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "feedback.json"))) {
            out.write("{\"feedbackContent\":\"Drains fast\"}");
        }
    }

    private void awaitToast() {
        assertTrue(MainLooperWaits.until(() -> ShadowToast.getLatestToast() != null));
    }

    @Test
    public void theWatchsReportsGoZippedWithTheFeedbackToTheHub() throws Exception {
        server.startSecure();
        writeFeedbackJson();
        open();
        byte[] report = "reports of the watch".getBytes(StandardCharsets.UTF_8);

        watch.injectMessage("/companion/get_reports", report);

        awaitToast();
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.feedbacks().get(0)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                if (entry.getName().equals("logs/wear_reports.zip")) {
                    assertEquals("reports of the watch", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        assertTrue(entries.toString(), entries.contains("feedback.json"));
        assertTrue(entries.toString(), entries.contains("logs/wear_reports.zip"));
    }

    @Test
    public void aHubAnswerOtherThan200SaysTheFeedbackFailed() throws Exception {
        server.startSecure();
        writeFeedbackJson();
        open();
        server.answerFeedback(500);

        watch.injectMessage("/companion/get_reports", new byte[] {1});

        awaitToast();
        assertEquals(app.getString(R.string.feedback_fail), ShadowToast.getTextOfLatestToast());
    }
}
