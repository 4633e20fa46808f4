package com.torsazo.companion.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.music.service.TransferService;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import companion.misc.ChannelConfig;
import companion.misc.CompanionTracker;
import companion.misc.Md5Utils;
import companion.misc.MessageProto;
import companion.misc.MusicCenterOpener;
import companion.misc.MusicRecord;
import companion.misc.OldTracker;
import companion.misc.SettingsStore;
import companion.misc.StorageUsage;
import companion.misc.TrackerConfigFactory;
import companion.misc.WearMusicListFragment;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The music center with the watch played by FakeWatch and the transfer service bound as the screens
 * bind it; opened by MainActivity's tile intent or from the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicCenterActivityTest {
    private static final String WATCH = "00:11:22:33:44:99";
    private static final long MB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-music-ui", "Test Watch");
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<WearableService> wearable;
    private ServiceController<TransferService> transfer;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // As CompanionApplication.onCreate does (both trackers, as the other tests of this JVM expect).
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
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
        assertTrue(MainLooperWaits.handshake(watch));
        assertTrue(MainLooperWaits.until(() -> !SettingsStore.nodeApi.getConnectedNodes(TorsazoClient.getInstance())
                .await().getConnectedNodes().isEmpty()));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (transfer != null) {
            transfer.destroy();
        }
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransferService, bound by the screens' presenters; it reads the phone's songs as it starts. */
    private void startTransferService() {
        transfer = Robolectric.buildService(TransferService.class).create();
        Intent bind = new Intent(app, TransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                transfer.get().onBind(bind));
    }

    /** The watch's song list item and its storage report. */
    private void watchHolds(long totalMb, long usedMb, String... titles) {
        watch.injectDataItem("wear:/file_manager/storage/usage",
                JSON.toJSONBytes(new StorageUsage(true, totalMb * MB, usedMb * MB)), null);
        List<MusicRecord> records = new ArrayList<>();
        for (String title : titles) {
            MusicRecord record = new MusicRecord();
            record.path = "/Music/" + title + ".mp3";
            record.title = title;
            record.artist = "Band";
            record.album = "";
            record.size = 4 * MB;
            record.createAt = new Date(1700000000000L);
            records.add(record);
        }
        watch.injectDataItem("wear:/file_manager/music/list", JSON.toJSONBytes(records), null);
    }

    /** The music center as MainActivity's tile opens it, once it shows the tabs. */
    private MusicCenterActivity openCenter() {
        ActivityController<MusicCenterActivity> controller = Robolectric.buildActivity(MusicCenterActivity.class,
                new Intent(app, MusicCenterActivity.class)).setup();
        screens.add(controller);
        MusicCenterActivity activity = controller.get();
        assertTrue(MainLooperWaits.until(() -> activity.findViewById(R.id.tabs) != null
                && activity.findViewById(R.id.list_musics) != null));
        return activity;
    }

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View rowOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean until(Callable<Boolean> condition) {
        return MainLooperWaits.until(condition);
    }

    @Test
    public void theTileShowsBothTabsAndTheWatchsSongs() {
        startTransferService();
        watchHolds(1024, 300, "Alpha", "Beta");
        MusicCenterActivity activity = openCenter();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Watch", tabs.getTabAt(0).getText().toString());
        assertEquals("Phone", tabs.getTabAt(1).getText().toString());
        View page = activity.findViewById(R.id.list_musics);
        assertTrue(until(() -> shows(page, "Alpha") && shows(page, "Beta")));
        // The usage row shows used, then total.
        assertTrue(until(() -> shows(page, "300 MB")));
        assertEquals("300 MB", ((TextView) page.findViewById(R.id.text_usage_used)).getText().toString());
        assertEquals("1024 MB", ((TextView) page.findViewById(R.id.text_usage_total)).getText().toString());
    }

    @Test
    public void theWatchOpensTheMusicCenterInANewTask() {
        // As CompanionApplication registers it.
        MessageDispatcher.registerReceiver("/music_player", new MusicCenterOpener());
        try {
            MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node", "/music_player/ui/close",
                    new byte[0]), app);
            assertNull(shadowOf(app).getNextStartedActivity());
            MessageDispatcher.dispatchMessage(new MessageEventHolder(2, "watch-node", "/music_player/ui/open",
                    new byte[0]), app);
        } finally {
            MessageDispatcher.removeReceiver("/music_player");
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicCenterActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aDisconnectWhileTheTabsShowAsksFirstAndOkShowsTheDisconnectedView() {
        startTransferService();
        MusicCenterActivity activity = openCenter();

        watch.close();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The tabs stay until the question is answered.
        assertNotNull(activity.findViewById(R.id.tabs));
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.confirm_submit).performClick();
        MainLooperWaits.until(() -> true);
        assertNull(activity.findViewById(R.id.tabs));
        assertEquals(app.getString(R.string.music_disconnect_second_line),
                ((TextView) activity.findViewById(R.id.text_disconnected_second)).getText().toString());
    }

    @Test
    public void theEmptyViewShowsOnlyWithBothListsEmptyAndItsButtonOpensThePhoneTab() throws Exception {
        File song = song("Music/tune.mp3");
        startTransferService();
        watchHolds(1024, 0);
        MusicCenterActivity activity = openCenter();
        View empty = activity.findViewById(R.id.layout_list_empty);
        assertTrue(until(() -> empty.getVisibility() == View.VISIBLE));

        // A song being sent fills the watch tab.
        TransferService.TransferBinder binder = (TransferService.TransferBinder) transfer.get()
                .onBind(new Intent(app, TransferService.class));
        binder.addPaths(Collections.singletonList(song.getPath()));
        assertTrue(until(() -> empty.getVisibility() == View.GONE));
        binder.removePaths(Collections.singletonList(song.getPath()));
        assertTrue(until(() -> empty.getVisibility() == View.VISIBLE));

        activity.findViewById(R.id.btn_add_music).performClick();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertTrue(until(() -> tabs.getSelectedTabPosition() == 1));
    }

    @Test
    public void aPhoneSongsTransferButtonSendsItToTheWatch() throws Exception {
        File song = song("Music/tune.mp3");
        startTransferService();
        watchHolds(1024, 100);
        MusicCenterActivity activity = openCenter();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        assertTrue(until(() -> {
            View row = phoneRow(activity, "tune");
            return row != null && row.findViewById(R.id.btn_action).isShown();
        }));

        phoneRow(activity, "tune").findViewById(R.id.btn_action).performClick();
        String item = "wear:/file_manager/transfer/push/" + Md5Utils.hash(song.getPath());
        assertTrue(until(() -> watch.awaitDataItem(item, 0) != null));
        MessageProto.DataItemProto pushed = watch.awaitDataItem(item, 0);
        assertEquals("object", pushed.assets[0].getDataItemKey());
    }

    private static View phoneRow(Activity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.layout_usage) != null && tabs.getSelectedTabPosition() == 1) {
                return rowOf((RecyclerView) page.findViewById(R.id.list_musics), title);
            }
        }
        return null;
    }

    @Test
    public void aConfirmedSelectionIsDeletedFromTheWatch() throws Exception {
        startTransferService();
        watchHolds(1024, 300, "Alpha", "Beta");
        MusicCenterActivity activity = openCenter();
        RecyclerView list = activity.findViewById(R.id.list_musics);
        assertTrue(until(() -> rowOf(list, "Beta") != null));

        // A long press on a song opens the selection with that song chosen.
        rowOf(list, "Beta").performLongClick();
        Intent[] started = new Intent[1];
        assertTrue(until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return next != null;
        }));
        Intent request = started[0];
        assertEquals(SelectionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<SelectionActivity> selection = Robolectric.buildActivity(SelectionActivity.class, request)
                .setup();
        screens.add(selection);
        selection.get().findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();
        assertTrue(selection.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection.get()).getResultCode());
        Intent result = shadowOf(selection.get()).getResultIntent();
        assertEquals(Collections.singletonList("/Music/Beta.mp3"), result.getStringArrayListExtra("selected"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(until(() -> watch.awaitMessage("/file_manager/music/delete", 0) != null));
        assertEquals("[\"/Music/Beta.mp3\"]",
                new String(watch.awaitMessage("/file_manager/music/delete", 0).getPayload(), "UTF-8"));
    }

    @Test
    public void aSelectionThatArrivesBeforeThePresenterIsBoundIsAppliedWhenItBinds() throws Exception {
        startTransferService();
        WearMusicListFragment page = new WearMusicListFragment();
        Intent result = new Intent().putStringArrayListExtra("selected", new ArrayList<>(Arrays.asList("/Music/Old.mp3")));
        page.onActivityResult(1, Activity.RESULT_OK, result);
        assertNull(watch.awaitMessage("/file_manager/music/delete", 200));

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        screens.add(host);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) page).commitNow();
        assertTrue(until(() -> watch.awaitMessage("/file_manager/music/delete", 0) != null));
        assertEquals("[\"/Music/Old.mp3\"]",
                new String(watch.awaitMessage("/file_manager/music/delete", 0).getPayload(), "UTF-8"));
    }

    @Test
    public void theSelectionClosesWithoutSongs() {
        ActivityController<SelectionActivity> selection = Robolectric.buildActivity(SelectionActivity.class,
                new Intent(app, SelectionActivity.class)).setup();
        screens.add(selection);
        assertTrue(selection.get().isFinishing());
    }

    private static File song(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
