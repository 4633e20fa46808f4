/*
 * Connects the mobile music list screen to the transfer service through Rx subjects. The UI pushes
 * add, remove and scan requests into PublishSubjects. The getters expose BehaviorSubjects, so late
 * observers still get the latest value. When the service binder connects, onServiceConnected
 * forwards add and remove requests to it and copies its local music list and transfer progress
 * into those subjects. The scan pipeline is bound in bindSubscriptions and uses only the context,
 * not the binder.
 */
package com.torsazo.companion.music.presentation;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import companion.misc.Logger;
import companion.misc.MusicScanner;
import companion.misc.StorageMusicItem;
import companion.misc.StorageUsage;
import companion.misc.TransferServiceConnector;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class MobileMusicListViewModel extends TransferServiceConnector {

    /**
     * BehaviorSubjects replay their latest value to each new observer. scanState is seeded with
     * Idle so observers see a state at once.
     */
    private final BehaviorSubject<List<StorageMusicItem>> musicList = BehaviorSubject.create();
    private final BehaviorSubject<MusicScanner.ScanEvent> scanResult = BehaviorSubject.create();
    private final BehaviorSubject<ScanState> scanState = BehaviorSubject.create(ScanState.Idle);
    private final BehaviorSubject<Pair<Long, Long>> transferProgress = BehaviorSubject.create();

    /**
     * PublishSubjects keep nothing: paths pushed while no binder subscription exists are lost, not
     * queued.
     */
    private final PublishSubject<List<String>> removeSubject = PublishSubject.create();
    private final PublishSubject<List<String>> addSubject = PublishSubject.create();
    private final PublishSubject<Boolean> scanTrigger = PublishSubject.create();

    private MusicScanner scanner = new MusicScanner();

    public MobileMusicListViewModel(Context context) {
        super(context);
    }

    public enum ScanState {
        Idle,
        Running,
    }

    public Observable<List<StorageMusicItem>> getMusicList() {
        return musicList;
    }

    public Observable<MusicScanner.ScanEvent> getScanResult() {
        return scanResult;
    }

    public Observable<ScanState> getScanState() {
        return scanState;
    }

    public Observable<Pair<Long, Long>> getTransferProgress() {
        return transferProgress;
    }

    public void addPaths(List<String> paths) {
        addSubject.onNext(paths);
    }

    public void removePaths(List<String> paths) {
        removeSubject.onNext(paths);
    }

    public void triggerScan(boolean readCover) {
        scanTrigger.onNext(readCover);
    }

    /**
     * Scanning needs only the context and the scanner, so it is bound here next to the base
     * class's subscriptions rather than on service connection.
     */
    @Override
    protected void bindSubscriptions(CompositeSubscription sub) {
        super.bindSubscriptions(sub);
        sub.add(subscribeScan());
    }

    /**
     * All four subscriptions go into the passed CompositeSubscription, so clearing it stops
     * forwarding to this binder.
     */
    @Override
    public void onServiceConnected(@NonNull TransferService.TransferBinder binder,
            CompositeSubscription sub) {

        sub.add(onServiceChanged(binder));
        sub.add(observeTransferProgress(binder));

        sub.add(observeAddPaths(binder));
        sub.add(observeRemovePaths(binder));
    }

    /**
     * Each trigger value starts its own scan through flatMap, and events from overlapping scans
     * are merged into scanResult. An error from any scan ends this whole subscription after
     * logging, so later triggers no longer start scans.
     */
    private Subscription subscribeScan() {
        return scanTrigger.asObservable()
                .flatMap(new Func1<Boolean, Observable<MusicScanner.ScanEvent>>() {
                    @Override
                    public Observable<MusicScanner.ScanEvent> call(Boolean readCover) {
                        return startScan(readCover);
                    }
                })
                .share()
                .subscribe(new Action1<MusicScanner.ScanEvent>() {
                    @Override
                    public void call(MusicScanner.ScanEvent scanEvent) {
                        scanResult.onNext(scanEvent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.withTag("music.ui.vm.mobile").e("Error subscribe media scan", throwable);
                    }
                });
    }

    private Observable<MusicScanner.ScanEvent> startScan(boolean loadCover) {
        return scanner.scan(getContext(), Environment.getExternalStorageDirectory(), "audio/*",
                loadCover, Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        scanState.onNext(ScanState.Running);
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        scanState.onNext(ScanState.Idle);
                    }
                });
    }

    /**
     * Copies every local music list the binder emits into musicList; errors are only logged.
     */
    private Subscription onServiceChanged(@NonNull TransferService.TransferBinder binder) {
        return binder.getLocalMusic()
                .subscribe(new Action1<List<StorageMusicItem>>() {
                    @Override
                    public void call(List<StorageMusicItem> storageMusicItems) {
                        musicList.onNext(storageMusicItems);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.withTag("music.ui.vm.mobile").e("Error subscribe local music list", throwable);
                    }
                });
    }

    private Subscription observeAddPaths(@NonNull final TransferService.TransferBinder binder) {
        return addSubject.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> strings) {
                binder.addPaths(strings);
            }
        });
    }

    private Subscription observeRemovePaths(@NonNull final TransferService.TransferBinder binder) {
        return removeSubject.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> strings) {
                binder.removePaths(strings);
            }
        });
    }

    /**
     * combineLatest emits only once both the transfer state and the sync-list size have emitted,
     * then again on each change of either. The result is (used, max(used, capped total)), and an
     * invalid state gives (-1, -1). Example: total 1073741824 is capped to 838860800. Used
     * 524288000 plus a sync list of 419430400 gives 943718400, which is above the cap, so the pair
     * is (943718400, 943718400).
     */
    private Subscription observeTransferProgress(@NonNull final TransferService.TransferBinder binder) {
        return Observable
                .combineLatest(binder.getTransferState(), totalSize(binder),
                        new Func2<StorageUsage, Long, Pair<Long, Long>>() {
                            @Override
                            public Pair<Long, Long> call(StorageUsage state, Long totalSize) {
                                if (!state.valid) {
                                    return Pair.create(-1L, -1L);
                                }
                                long total = state.total;
                                // Capacity is capped at 800 MB
                                long valid = total > 838860800L ? 838860800L : total;
                                long used = state.used + totalSize;
                                return Pair.create(used, used > valid ? used : valid);
                            }
                        })
                .subscribe(new Action1<Pair<Long, Long>>() {
                    @Override
                    public void call(Pair<Long, Long> longLongPair) {
                        transferProgress.onNext(longLongPair);
                    }
                });
    }

    /**
     * Sums the byte sizes of every item in each emitted sync list; an empty list gives 0.
     */
    private Observable<Long> totalSize(@NonNull final TransferService.TransferBinder binder) {
        return binder.getSyncList()
                .map(new Func1<List<StorageMusicItem>, Long>() {
                    @Override
                    public Long call(List<StorageMusicItem> storageMusicItems) {
                        long size = 0;
                        for (StorageMusicItem item : storageMusicItems) {
                            size += item.size;
                        }
                        return size;
                    }
                });
    }
}
