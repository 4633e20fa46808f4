package companion.misc;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.Pair;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.music.pojo.StorageState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func4;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The music state of TransferService: the watch's song list and storage usage (watch data items),
 * the phone's song list (a scan of external storage) and the transfer list, with the transfers run
 * by MusicTransferManager. Made and used on the main thread.
 */
public class TransferManager {
    /** The watch's song list: a JSON array of MusicRecord. */
    public static final String PATH_MUSIC_LIST = "/file_manager/music/list";
    /** The watch's music storage: a JSON StorageUsage {total, used} in bytes. */
    public static final String PATH_STORAGE_USAGE = "/file_manager/storage/usage";
    /** Asks the watch to delete songs of its list: a UTF-8 JSON array of their paths on the watch. */
    public static final String PATH_MUSIC_DELETE = "/file_manager/music/delete";

    private static final String TAG = "music.data.manager";

    private final Context context;
    private final MusicTransferManager transfers = new MusicTransferManager();
    private final MusicScanner scanner = new MusicScanner();
    private final BehaviorSubject<List<MusicItem>> remoteItems = BehaviorSubject.create();
    private final BehaviorSubject<List<MusicItem>> localItems = BehaviorSubject.create();
    private final BehaviorSubject<StorageUsage> usage = BehaviorSubject.create(new StorageUsage());
    /** Phone list refreshes, each with the paths to queue once it is read. */
    private final PublishSubject<List<String>> refreshes = PublishSubject.create();
    private final CompositeSubscription subs = new CompositeSubscription();

    public TransferManager(Context context) {
        this.context = context;
    }

    public void start() {
        subs.add(transfers.subscribeTransfers());
        subs.add(WearApi.dataApi.items(PATH_MUSIC_LIST, PATH_STORAGE_USAGE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataEvent>() {
                    @Override
                    public void call(DataEvent event) {
                        onWatchItem(event);
                    }
                }, logError("Error listening to watch music items")));
        subs.add(refreshes.onBackpressureBuffer()
                .concatMap(new Func1<List<String>, Observable<Pair<List<MusicItem>, List<String>>>>() {
                    @Override
                    public Observable<Pair<List<MusicItem>, List<String>>> call(final List<String> paths) {
                        return scanPhone().map(new Func1<List<MusicItem>, Pair<List<MusicItem>, List<String>>>() {
                            @Override
                            public Pair<List<MusicItem>, List<String>> call(List<MusicItem> items) {
                                return Pair.create(items, paths);
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<List<MusicItem>, List<String>>>() {
                    @Override
                    public void call(Pair<List<MusicItem>, List<String>> scanned) {
                        localItems.onNext(scanned.first);
                        transfers.updateLocalMusic(scanned.first);
                        if (!scanned.second.isEmpty()) {
                            transfers.queueStart(scanned.second);
                        }
                    }
                }, logError("Error reading the phone's songs")));
        refreshes.onNext(Collections.<String>emptyList());
    }

    public void stop() {
        subs.clear();
    }

    public Observable<List<MusicItem>> getRemoteItems() {
        return remoteItems.asObservable();
    }

    public Observable<StorageUsage> getTransferState() {
        return usage.asObservable();
    }

    /** The transfer list: the song being sent (Transfer), then the waiting ones (Waiting). */
    public Observable<List<StorageMusicItem>> getSyncList() {
        return Observable.combineLatest(transfers.getSending(), transfers.getPending(),
                new Func2<Collection<MusicItem>, Collection<MusicItem>, List<StorageMusicItem>>() {
                    @Override
                    public List<StorageMusicItem> call(Collection<MusicItem> sending, Collection<MusicItem> pending) {
                        List<StorageMusicItem> list = new ArrayList<>();
                        for (MusicItem item : sending) {
                            list.add(new StorageMusicItem(item, StorageState.Transfer));
                        }
                        for (MusicItem item : pending) {
                            list.add(new StorageMusicItem(item, StorageState.Waiting));
                        }
                        return list;
                    }
                });
    }

    /** The phone's songs, each with where it is: sending, waiting, on the watch or only on the phone. */
    public Observable<List<StorageMusicItem>> getLocalMusic() {
        return Observable.combineLatest(localItems, remoteItems.startWith(Collections.<MusicItem>emptyList()),
                transfers.getSending(), transfers.getPending(),
                new Func4<List<MusicItem>, List<MusicItem>, Collection<MusicItem>, Collection<MusicItem>,
                        List<StorageMusicItem>>() {
                    @Override
                    public List<StorageMusicItem> call(List<MusicItem> local, List<MusicItem> remote,
                            Collection<MusicItem> sending, Collection<MusicItem> pending) {
                        List<StorageMusicItem> list = new ArrayList<>(local.size());
                        for (MusicItem item : local) {
                            list.add(new StorageMusicItem(item, stateOf(item, remote, sending, pending)));
                        }
                        return list;
                    }
                });
    }

    public void addPaths(List<String> paths) {
        refreshes.onNext(new ArrayList<>(paths));
    }

    public void removePaths(List<String> paths) {
        transfers.queueStop(new ArrayList<>(paths));
    }

    /** Deletes these songs (their paths on the watch) from the watch; it answers with its new list. */
    public void deletePaths(final List<String> paths) {
        WearApi.messageApi.send(PATH_MUSIC_DELETE, Codec.encode(paths))
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer nodes) {
                        Logger.withTag(TAG).i("Asked %d node(s) to delete %s", nodes, paths);
                    }
                }, logError("Error deleting watch songs"));
    }

    /** Makes the transfer list these paths: the others in it are stopped, these are queued. */
    public void syncPaths(List<String> paths) {
        List<String> stop = new ArrayList<>();
        for (StorageMusicItem item : getSyncList().toBlocking().first()) {
            if (!paths.contains(item.path)) {
                stop.add(item.path);
            }
        }
        if (!stop.isEmpty()) {
            removePaths(stop);
        }
        addPaths(paths);
    }

    private Observable<List<MusicItem>> scanPhone() {
        return scanner.scan(context, Environment.getExternalStorageDirectory(), "audio/*", false, Schedulers.io())
                .map(new Func1<MusicScanner.ScanEvent, MusicItem>() {
                    @Override
                    public MusicItem call(MusicScanner.ScanEvent event) {
                        return event.music;
                    }
                })
                .toList()
                .onErrorReturn(new Func1<Throwable, List<MusicItem>>() {
                    @Override
                    public List<MusicItem> call(Throwable throwable) {
                        Logger.withTag(TAG).e(throwable, "Phone scan failed");
                        return Collections.emptyList();
                    }
                });
    }

    private void onWatchItem(DataEvent event) {
        if (event.getType() != DataEvent.TYPE_CHANGED || event.getDataItem() == null) {
            return;
        }
        DataItem item = event.getDataItem();
        String path = item.getUri().getPath();
        try {
            if (PATH_MUSIC_LIST.equals(path)) {
                MusicRecord[] records = JSON.parseObject(item.getData(), MusicRecord[].class);
                List<MusicItem> items = MusicItemMapper.toMusicItems(records != null ? records : new MusicRecord[0]);
                remoteItems.onNext(items);
                transfers.updateWearMusic(items);
            } else if (PATH_STORAGE_USAGE.equals(path)) {
                StorageUsage reported = JSON.parseObject(item.getData(), StorageUsage.class);
                if (reported != null) {
                    reported.valid = reported.total > 0;
                }
                usage.onNext(reported != null ? reported : new StorageUsage());
            }
        } catch (RuntimeException e) {
            Logger.withTag(TAG).e(e, "Bad watch item %s", path);
        }
    }

    private static StorageState stateOf(MusicItem item, List<MusicItem> remote, Collection<MusicItem> sending,
            Collection<MusicItem> pending) {
        if (containsPath(sending, item.path)) {
            return StorageState.Transfer;
        }
        if (containsPath(pending, item.path)) {
            return StorageState.Waiting;
        }
        for (MusicItem wear : remote) {
            if (item.isSameTrack(wear)) {
                return StorageState.Wear;
            }
        }
        return StorageState.Mobile;
    }

    private static boolean containsPath(Collection<MusicItem> items, String path) {
        for (MusicItem item : items) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static Action1<Throwable> logError(final String message) {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.withTag(TAG).e(throwable, message);
            }
        };
    }
}
