package com.torsazo.watch.apps.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import companion.misc.AssetService;
import companion.misc.ChannelConfig;
import companion.misc.DataMap;
import companion.misc.MessageProto;
import companion.misc.RecordFileUtils;
import companion.misc.RecorderMessageReceiver;
import companion.misc.SettingsStore;
import companion.misc.VoicePlayer;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The recorder screen with the watch played by FakeWatch, connected through WearableService and
 * the process-wide TorsazoClient; the screen is opened by the intent of MainActivity's tile.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private static final String WATCH = "00:11:22:33:44:77";
    private static final String WATCH_NODE = "watch-node-recorder";
    private static final String LIST = "/voice_recorder/list";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private final File recordDir = new File(RecordFileUtils.recordDir);
    private ServiceController<WearableService> wearable;
    private ActivityController<RecorderActivity> screen;

    @Before
    public void setUp() throws Exception {
        // External storage stays one folder for the process, as on a phone (RecordFileUtils keeps
        // the record folder it found first).
        ShadowEnvironment.setExternalStorageDirectory(recordDir.getParentFile().toPath());
        recordDir.mkdirs();
        for (File file : recordDir.listFiles()) {
            file.delete();
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        idle();
        assertTrue(MainLooperWaits.handshake(watch));
        await(() -> !SettingsStore.nodeApi.getConnectedNodes(TorsazoClient.getInstance()).await()
                .getConnectedNodes().isEmpty());
        setWatchConnected(true);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        setWatchConnected(false);
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransmitionClient's connected flag, as DataLayerListenerService sets it on the peer's connect and disconnect. */
    private static void setWatchConnected(boolean connected) {
        TransmitionClient.getInstance().setIsConnected(connected);
    }

    @Test
    public void theTileShowsTheWatchRecordingsSavesThemAndDropsTitlesWhoseItemIsGone() throws Exception {
        byte[] audio = watchRecording("memo.amr");
        watchList("memo.amr", "gone.amr");

        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        assertEquals(1, rowCount(activity));
        View row = row(activity);
        assertEquals("memo.amr", text(row, R.id.tv_main_list_title));
        assertEquals("Duration: 02:05", text(row, R.id.audio_duartion));
        assertArrayEquals(audio, Files.readAllBytes(new File(recordDir, "memo.amr").toPath()));
        // The list goes back to the watch without the title whose item is gone.
        DataMap list = DataMap.fromByteArray(sentToWatch("wear:" + LIST).getData());
        assertEquals(Collections.singleton("memo.amr"), list.keySet());
    }

    @Test
    public void aTitleWithASpaceIsFoundUnderItsEncodedPathAndKeptInTheList() throws Exception {
        watchRecording("memo2.amr");
        watchRecording("lecture.amr");
        // The watch stores the title URL-encoded in the item's path.
        byte[] audio = watchRecording("/voice_recorder/voice/call+note.amr", "call note.amr");
        watchList("memo2.amr", "lecture.amr", "call note.amr");

        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        assertEquals(3, rowCount(activity));
        assertArrayEquals(audio, Files.readAllBytes(new File(recordDir, "call note.amr").toPath()));
        DataMap list = DataMap.fromByteArray(sentToWatch("wear:" + LIST).getData());
        assertEquals(new HashSet<>(Arrays.asList("memo2.amr", "lecture.amr", "call note.amr")), list.keySet());
    }

    @Test
    public void aTitlePointingOutsideTheRecordFolderIsNotWritten() throws Exception {
        // No list item: every voice_recorder item of the watch is read.
        watchRecording("/voice_recorder/voice/escape", "../escape.amr");

        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        assertEquals(1, rowCount(activity));
        assertFalse(new File(recordDir.getParentFile(), "escape.amr").exists());
        assertEquals(0, recordDir.listFiles().length);
    }

    @Test
    public void aDisconnectedWatchShowsTheDisconnectedViewAndAnEmptyList() throws Exception {
        watchRecording("memo.amr");
        watchList("memo.amr");
        setWatchConnected(false);

        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_disconnected).getVisibility());
        assertEquals(0, rowCount(activity));
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.empty));
        assertFalse(new File(recordDir, "memo.amr").exists());
    }

    @Test
    public void theWatchsPlayMessageOpensTheScreenAndPlaysTheRecording() throws Exception {
        watchRecording("memo.amr");
        watchList("memo.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(recordDir, "memo.amr").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
        // As CompanionApplication registers it.
        MessageDispatcher.registerReceiver("/Recorder/play", new RecorderMessageReceiver());
        try {
            MessageDispatcher.dispatchMessage(new MessageEventHolder(3, WATCH_NODE, "/Recorder/play",
                    "memo.amr".getBytes(StandardCharsets.UTF_8)), app);
        } finally {
            MessageDispatcher.removeReceiver("/Recorder/play");
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), started.getComponent().getClassName());

        RecorderActivity activity = open(started);

        VoicePlayer player = (VoicePlayer) field(activity, "recorder");
        assertEquals(2, player.getState());
        assertEquals(new File(recordDir, "memo.amr"), player.getFile());
        assertEquals(125, player.getDuration());
        assertEquals(View.VISIBLE, row(activity).findViewById(R.id.btn_record_pause).getVisibility());
    }

    @Test
    public void anIdleRowsPlayButtonPlaysItsRecordingAndThePausedRowsResumesIt() throws Exception {
        watchRecording("memo.amr");
        watchRecording("talk.amr");
        watchList("memo.amr", "talk.amr");
        for (String title : Arrays.asList("memo.amr", "talk.amr")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(recordDir, title).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));
        VoicePlayer player = (VoicePlayer) field(activity, "recorder");

        rowTitled(activity, "talk.amr").findViewById(R.id.btn_record_play).performClick();
        idle();
        assertEquals(2, player.getState());
        assertEquals(new File(recordDir, "talk.amr"), player.getFile());

        rowTitled(activity, "talk.amr").findViewById(R.id.btn_record_pause).performClick();
        idle();
        Object paused = field(player, "player");
        rowTitled(activity, "talk.amr").findViewById(R.id.btn_record_play).performClick();
        idle();
        assertEquals(2, player.getState());
        assertSame(paused, field(player, "player"));

        rowTitled(activity, "memo.amr").findViewById(R.id.btn_record_play).performClick();
        idle();
        assertEquals(2, player.getState());
        assertEquals(new File(recordDir, "memo.amr"), player.getFile());
    }

    @Test
    public void afterThePausedRecordingIsDeletedTheRowInItsPlacePlaysItsOwnRecording() throws Exception {
        watchRecording("memo.amr");
        watchRecording("talk.amr");
        watchList("memo.amr", "talk.amr");
        for (String title : Arrays.asList("memo.amr", "talk.amr")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(recordDir, title).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));
        VoicePlayer player = (VoicePlayer) field(activity, "recorder");
        String first = text(row(activity), R.id.tv_main_list_title);
        String other = first.equals("memo.amr") ? "talk.amr" : "memo.amr";
        row(activity).findViewById(R.id.btn_record_play).performClick();
        idle();
        row(activity).findViewById(R.id.btn_record_pause).performClick();
        idle();
        assertEquals(3, player.getState());

        // A paused recording may be deleted: edit mode, select its row, delete, confirm.
        shadowOf(activity).clickMenuItem(R.id.tv_modify);
        idle();
        row(activity).performClick();
        activity.findViewById(R.id.record_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        awaitLoaded(activity);
        assertEquals(1, rowCount(activity));
        assertEquals(other, text(row(activity), R.id.tv_main_list_title));

        row(activity).findViewById(R.id.btn_record_play).performClick();
        idle();
        assertEquals(2, player.getState());
        assertEquals(new File(recordDir, other), player.getFile());
    }

    @Test
    public void aRenameSendsTheItemWithItsOldAndNewTitleAndRenamesTheFile() throws Exception {
        byte[] audio = watchRecording("memo.amr");
        watchList("memo.amr");
        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        RenameDialogViews dialog = openRenameDialog(activity);
        dialog.name.setText("talk");
        dialog.save.performClick();
        awaitLoaded(activity);

        assertArrayEquals(audio, Files.readAllBytes(new File(recordDir, "talk.amr").toPath()));
        DataMap sent = DataMap.fromByteArray(sentToWatch("wear:/voice_recorder/voice/memo.amr").getData());
        assertEquals("talk.amr", sent.getString("title"));
        assertEquals("memo.amr", sent.getDataMap("rename").getString("rename_old"));
        assertEquals("talk.amr", sent.getDataMap("rename").getString("rename_new"));
    }

    @Test
    public void aRenameToAnExistingNameIsRefused() throws Exception {
        watchRecording("memo.amr");
        watchList("memo.amr");
        Files.write(new File(recordDir, "taken.amr").toPath(), new byte[] {1});
        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));

        RenameDialogViews dialog = openRenameDialog(activity);
        dialog.name.setText("taken");

        assertFalse(dialog.save.isEnabled());
        assertEquals(activity.getString(R.string.rename_exist), dialog.name.getError().toString());
    }

    @Test
    public void thePopUpsOpenFolderAsksForAFileBrowser() throws Exception {
        RecorderActivity activity = open(new Intent(app, RecorderActivity.class));
        shadowOf(app).clearNextStartedActivities();

        ((View) field(activity, "morePopView")).findViewById(R.id.tv_open).performClick();

        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        assertEquals("file/*", browse.getType());
        assertEquals("file://" + RecordFileUtils.recordDir, browse.getDataString());
    }

    /** The rename dialog of the one row, opened from edit mode as the toolbar menu enters it. */
    private RenameDialogViews openRenameDialog(RecorderActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.tv_modify);
        idle();
        row(activity).performClick();
        activity.findViewById(R.id.record_rename).performClick();
        idle();
        RenameDialogViews views = new RenameDialogViews();
        views.name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content);
        views.save = ShadowDialog.getLatestDialog().findViewById(R.id.save);
        assertNotNull(views.name);
        return views;
    }

    private static class RenameDialogViews {
        EditText name;
        View save;
    }

    /** A recording of the watch: its voice item with the "file" asset, whose bytes it sends. */
    private byte[] watchRecording(String title) throws Exception {
        return watchRecording("/voice_recorder/voice/" + title, title);
    }

    private byte[] watchRecording(String path, String title) throws Exception {
        byte[] audio = new byte[3000];
        Arrays.fill(audio, (byte) title.length());
        String assetId = AssetService.hashBytes(audio);
        DataMap voice = new DataMap();
        voice.putString("title", title);
        voice.putInt("duration", 125);
        voice.putLong("create_time", 1700000000000L);
        voice.putAsset("file", Asset.createFromRef(assetId));
        watch.injectDataItem("wear:" + path, voice.toBytes(), Collections.singletonMap("file", assetId));
        watch.sendAsset(assetId, audio);
        awaitStored(path);
        return audio;
    }

    /** The watch's list item, whose keys are the titles. */
    private void watchList(String... titles) throws Exception {
        DataMap list = new DataMap();
        for (String title : titles) {
            list.putLong(title, 1700000000000L);
        }
        watch.injectDataItem("wear:" + LIST, list.toBytes(), null);
        awaitStored(LIST);
    }

    /** An item the app put: it is not urgent, so it goes with the queue's flush alarm. */
    private MessageProto.DataItemProto sentToWatch(String path) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The connection's sync may have sent the watch's own item at this path back to it, under
        // the watch's package: wait for the app's, the one the flush sends.
        MessageProto.DataItemProto before = fromApp(path);
        await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        await(() -> fromApp(path) != before);
        MessageProto.DataItemProto item = fromApp(path);
        assertNotNull(item);
        return item;
    }

    /** The watch's item at the path from the app's own package. */
    private MessageProto.DataItemProto fromApp(String path) {
        for (MessageProto.DataItemProto item : watch.getDataItems()) {
            if (item.getPath().equals(path) && app.getPackageName().equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    private void awaitStored(String path) throws Exception {
        // By the path as the watch wrote it.
        await(() -> SettingsStore.dataApi.getDataItem(TorsazoClient.getInstance(),
                Uri.parse("wear://" + WATCH_NODE + path)).await().getDataItem() != null);
    }

    private RecorderActivity open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        awaitLoaded(screen.get());
        return screen.get();
    }

    /** The list load runs while the progress bar shows. */
    private static void awaitLoaded(RecorderActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.progress_bar);
        await(() -> progress.getVisibility() == View.GONE);
        idle();
    }

    private static int rowCount(RecorderActivity activity) {
        ListView list = activity.findViewById(R.id.audio_list);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View row(RecorderActivity activity) {
        ListView list = activity.findViewById(R.id.audio_list);
        return list.getChildAt(list.getHeaderViewsCount());
    }

    private static View rowTitled(RecorderActivity activity, String title) {
        ListView list = activity.findViewById(R.id.audio_list);
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.tv_main_list_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }
}
