package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.FakeWatch;
import testing.WatchLink;

/**
 * Find watch from the home screen's menu with the watch connected (FakeWatch), the handler playing
 * MainActivity's UIHandler, and the watch's end as CompanionMessageReceiver reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class FindWatchHelperTest {
    private static final String WATCH = "00:11:22:AA:BB:DD";
    private static final int MSG_DISMISS_FIND_DIALOG = 1027;

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-2", "Test Watch");
    private final List<Integer> handled = new ArrayList<>();
    private ServiceController<WearableService> service;
    private FindWatchHelper helper;
    private Handler uiHandler;

    @Before
    public void setUp() throws Exception {
        service = WatchLink.connect(app, watch, WATCH);

        helper = new FindWatchHelper(Robolectric.buildActivity(Activity.class).setup().get());
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
                if (msg.what == MSG_DISMISS_FIND_DIALOG) {
                    helper.dismiss();
                }
            }
        };
    }

    @After
    public void tearDown() {
        helper.release();
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** The payloads of the find-watch requests the watch got, once there are count of them (5 s at most). */
    private List<String> findRequests(int count) throws InterruptedException {
        List<String> requests = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            requests.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (message.getPath().equals("/companion/find_watch")) {
                    requests.add(new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }
            if (requests.size() >= count || System.currentTimeMillis() > deadline) {
                return requests;
            }
        }
    }

    @Test
    public void theWatchRingsAndItsEndClosesTheDialogThroughTheHandler() throws InterruptedException {
        helper.start(uiHandler, MSG_DISMISS_FIND_DIALOG);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[{\"mFindWatchOn\":true}]", findRequests(1).toString());

        FindWatchHelper.onFindWatchEnd();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[" + MSG_DISMISS_FIND_DIALOG + "]", handled.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stopAsksTheWatchToStopAndALaterEndFindsNoRunningHelper() throws InterruptedException {
        helper.start(uiHandler, MSG_DISMISS_FIND_DIALOG);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FindWatchHelper.onFindWatchEnd();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("[{\"mFindWatchOn\":true}, {\"mFindWatchOn\":false}]", findRequests(2).toString());
        assertTrue(handled.isEmpty());
    }
}
