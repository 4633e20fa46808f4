package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.music.pojo.StorageState;
import com.torsazo.companion.music.presentation.MobileMusicListViewModel;
import com.torsazo.companion.music.service.TransferService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import rx.subscriptions.CompositeSubscription;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The music transfer service and its parts with the watch played by FakeWatch, connected through
 * WearableService and the process-wide TorsazoClient.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTransferTest {
    private static final String WATCH = "00:11:22:33:44:66";
    private static final long MB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-music", "Test Watch");
    private final CompositeSubscription subs = new CompositeSubscription();
    private ServiceController<WearableService> wearable;
    private ServiceController<TransferService> transfer;

    @Before
    public void setUp() throws Exception {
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
    }

    @After
    public void tearDown() {
        subs.clear();
        if (transfer != null) {
            transfer.destroy();
        }
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    /** TransferService as the music screens bind it. */
    private TransferService.TransferBinder startTransferService() {
        transfer = Robolectric.buildService(TransferService.class).create();
        Intent bind = new Intent(app, TransferService.class);
        TransferService.TransferBinder binder = (TransferService.TransferBinder) transfer.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        return binder;
    }

    @Test
    public void anAddedSongGoesToTheWatchAndARemovedOneIsDeleted() throws Exception {
        File song = song("Music/song.mp3", 3000);
        startTransferService();
        MobileMusicListViewModel model = new MobileMusicListViewModel(app);
        List<Pair<Long, Long>> progress = new ArrayList<>();
        model.getTransferProgress().subscribe(progress::add);
        model.attach(subs);
        idle();

        model.addPaths(Collections.singletonList(song.getPath()));
        String item = pushItem(song);
        await(() -> watch.awaitDataItem(item, 0) != null);
        assertNotNull(watch.awaitMessage("/file_manager/transfer/start", 0));
        MessageProto.DataItemProto pushed = watch.awaitDataItem(item, 0);
        assertEquals("/Music/song.mp3", DataMap.fromByteArray(pushed.getData()).getString("file_path"));
        assertEquals("object", pushed.assets[0].getDataItemKey());
        assertArrayEquals(Files.readAllBytes(song.toPath()), watch.awaitAsset(pushed.assets[0].getId(), 5000));
        // The transfer list turned non-empty: the service started itself.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !TransferService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // No storage report from the watch yet.
        assertEquals(Pair.create(-1L, -1L), progress.get(progress.size() - 1));

        model.removePaths(Collections.singletonList(song.getPath()));
        await(() -> watch.awaitDataItem(item, 0).getDeleted()
                && watch.awaitMessage("/file_manager/transfer/stop", 0) != null);
        assertTrue(watch.awaitDataItem(item, 0).getDeleted());
        assertNotNull(watch.awaitMessage("/file_manager/transfer/stop", 0));
        // The transfer list emptied: the service let go.
        await(() -> shadowOf(transfer.get()).isStoppedBySelf());
        assertTrue(shadowOf(transfer.get()).isStoppedBySelf());
    }

    @Test
    public void theWatchStateReachesTheBoundClients() throws Exception {
        File song = song("Music/tune.mp3", 5000);
        TransferService.TransferBinder binder = startTransferService();
        watch.injectDataItem("wear:/file_manager/storage/usage",
                JSON.toJSONBytes(new StorageUsage(false, 1024 * MB, 500 * MB)), null);
        TransferStateTracker tracker = new TransferStateTracker(app);
        List<Boolean> active = new ArrayList<>();
        tracker.getActive().subscribe(active::add);
        tracker.attach(subs);
        MobileMusicListViewModel model = new MobileMusicListViewModel(app);
        List<Pair<Long, Long>> progress = new ArrayList<>();
        model.getTransferProgress().subscribe(progress::add);
        model.attach(subs);
        idle();
        assertEquals(Collections.singletonList(true), active);

        // The song being sent counts as used; the 1 GB capacity is capped at 800 MB.
        model.addPaths(Collections.singletonList(song.getPath()));
        await(() -> watch.awaitDataItem(pushItem(song), 0) != null);
        await(() -> Pair.create(500 * MB + 5000, 800 * MB).equals(progress.get(progress.size() - 1)));
        assertEquals(Pair.create(500 * MB + 5000, 800 * MB), progress.get(progress.size() - 1));

        MusicRecord record = new MusicRecord();
        record.path = "/Music/tune.mp3";
        record.title = "Tune";
        record.artist = "Band";
        record.album = "";
        record.size = 5000;
        record.createAt = new Date();
        watch.injectDataItem("wear:/file_manager/music/list", JSON.toJSONBytes(new MusicRecord[] {record}), null);
        await(() -> active.size() == 2);
        assertEquals(Arrays.asList(true, false), active);
        assertEquals("Tune", binder.getRemoteItems().toBlocking().first().get(0).title);
        // The song is on the watch now: its send ends and the phone list shows it there.
        await(() -> watch.awaitDataItem(pushItem(song), 0).getDeleted());
        assertTrue(watch.awaitDataItem(pushItem(song), 0).getDeleted());
        await(() -> binder.getLocalMusic().toBlocking().first().get(0).storage == StorageState.Wear);
        assertEquals(StorageState.Wear, binder.getLocalMusic().toBlocking().first().get(0).storage);
    }

    @Test
    public void aScanReportsTheAudioFilesOfTheFolderTree() throws Exception {
        File a = song("Music/a.mp3", 10);
        File b = song("Music/more/b.ogg", 10);
        song("Music/notes.txt", 10);
        MobileMusicListViewModel model = new MobileMusicListViewModel(app);
        List<String> paths = new ArrayList<>();
        model.getScanResult().subscribe(event -> paths.add(event.path));
        model.attach(subs);
        model.triggerScan(false);
        await(() -> paths.size() >= 2);
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())), new HashSet<>(paths));
    }

    @Test
    public void oneFileIsSentAtATimeAndAQueuedPathIsNotQueuedTwice() throws Exception {
        File a = song("a.mp3", 100);
        File b = song("b.mp3", 200);
        MusicTransferManager manager = manager(a, b);
        List<Collection<MusicItem>> pending = new ArrayList<>();
        manager.getPending().subscribe(pending::add);

        manager.queueStart(Arrays.asList(a.getPath(), b.getPath(), a.getPath()));
        manager.queueStart(Collections.singletonList(b.getPath()));
        await(() -> watch.awaitDataItem(pushItem(a), 0) != null);
        idle();
        assertEquals(1, pending.get(pending.size() - 1).size());
        assertNull(watch.awaitDataItem(pushItem(b), 300));

        manager.queueStop(Collections.singletonList(a.getPath()));
        await(() -> watch.awaitDataItem(pushItem(b), 0) != null);
        assertNotNull(watch.awaitDataItem(pushItem(b), 0));
        assertTrue(watch.awaitDataItem(pushItem(a), 0).getDeleted());
    }

    @Test
    public void aFailedSendLeavesTheQueueUntilThePathIsAddedAgain() throws Exception {
        File a = song("gone.mp3", 100);
        MusicTransferManager manager = manager(a);
        List<Collection<MusicItem>> sending = new ArrayList<>();
        manager.getSending().subscribe(sending::add);
        assertTrue(a.delete());

        manager.queueStart(Collections.singletonList(a.getPath()));
        await(() -> sending.size() >= 3);
        assertTrue(sending.get(sending.size() - 1).isEmpty());
        idle();
        assertNull(watch.awaitDataItem(pushItem(a), 300));

        song("gone.mp3", 100);
        manager.queueStart(Collections.singletonList(a.getPath()));
        await(() -> watch.awaitDataItem(pushItem(a), 0) != null);
        assertNotNull(watch.awaitDataItem(pushItem(a), 0));
    }

    @Test
    public void aSendingSongThatLeftThePhoneListIsStopped() throws Exception {
        File a = song("a.mp3", 100);
        MusicTransferManager manager = manager(a);
        manager.queueStart(Collections.singletonList(a.getPath()));
        await(() -> watch.awaitDataItem(pushItem(a), 0) != null);

        manager.updateLocalMusic(Collections.<MusicItem>emptyList());
        await(() -> watch.awaitDataItem(pushItem(a), 0).getDeleted());
        assertTrue(watch.awaitDataItem(pushItem(a), 0).getDeleted());
    }

    /** A transfer manager whose phone list holds these files. */
    private MusicTransferManager manager(File... files) {
        MusicTransferManager manager = new MusicTransferManager();
        subs.add(manager.subscribeTransfers());
        List<MusicItem> local = new ArrayList<>();
        for (File file : files) {
            local.add(new MusicItem(file.getPath(), file.getName(), "", "", 0, file.length(), new Date()));
        }
        manager.updateLocalMusic(local);
        return manager;
    }

    private static File song(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) size);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String pushItem(File song) throws Exception {
        return "wear:/file_manager/transfer/push/" + Md5Utils.hash(song.getPath());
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
    }
}
