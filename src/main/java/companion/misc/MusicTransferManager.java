/*
 * Moves local music file paths through pending, sending and failed queues to push them to the
 * wearable, one file at a time. Public calls hop onto the handler thread before touching any queue
 * or map. subscribeTransfers binds the start, stop and pause subjects to the matching operations,
 * and each of these is followed by processPending. processPending starts the head of pending only
 * when nothing blocks it. Updating the local or wear track lists reconciles the queues: sending
 * paths that are no longer local, or already on the wear side, get stopped. subscribeTransfers
 * must be active before queue calls, because PublishSubject drops events that have no subscriber.
 */
package companion.misc;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class MusicTransferManager {
    /**
     * processPending compares sending.size() against this value, so with 1 any sending path blocks
     * new starts.
     */
    private static final int CONCURRENT_TRANSFER = 1;
    /**
     * These subjects carry paths to the bindings made in subscribeTransfers.
     */
    private final PublishSubject<String> startSubject = PublishSubject.create();
    private final PublishSubject<String> stopSubject = PublishSubject.create();
    private final PublishSubject<String> pauseSubject = PublishSubject.create();

    /**
     * Keyed by local path in sorted order, so findLocalMatch checks local items in path order.
     */
    private final Map<String, MusicItem> localMusic = new TreeMap<>();
    /**
     * Keyed by the matching local item's path rather than the wear item's own path, so keys line
     * up with queue entries.
     */
    private final Map<String, MusicItem> wearMusic = new TreeMap<>();

    private final TransferQueue<String, MusicItem> pending;
    private final TransferQueue<String, MusicItem> sending;
    private final TransferQueue<String, MusicItem> failed;

    private final Handler handler;
    private boolean paused = false;

    public MusicTransferManager() {
        // Reads the live localMusic map, so a path dropped from local music resolves to null.
        Func1<String, MusicItem> keyLookup = new Func1<String, MusicItem>() {
            @Override
            public MusicItem call(String s) {
                return localMusic.get(s);
            }
        };
        pending = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        sending = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        failed = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        // The constructing thread must have a Looper. Every state change is posted to it, which
        // serializes access to the queues and maps.
        handler = new Handler();
    }

    public Observable<Collection<MusicItem>> getPending() {
        return pending.observable();
    }

    public Observable<Collection<MusicItem>> getSending() {
        return sending.observable();
    }

    /**
     *  Trigger the start send procedure for music item paths
     */
    public void queueStart(List<String> paths) {
        Observable.from(paths)
            .observeOn(HandlerScheduler.from(handler))
            .subscribe(new Action1<String>() {
                @Override
                public void call(String path) {
                    // The failed queue is not checked, so a failed path can be queued again;
                    // startSending removes it from failed.
                    if (sending.contains(path) || pending.contains(path)) {
                        // Sending / pending already, do nothing
                        return;
                    }
                    pending.add(path);
                    // Called after each added path, but each call starts at most the head path.
                    processPending();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error when request transfer music");
                }
            });
    }

    /**
     *  Trigger stop music sending
     */
    public void queueStop(List<String> paths) {
        Observable.from(paths)
            .observeOn(HandlerScheduler.from(handler))
            .subscribe(new Action1<String>() {
                @Override
                public void call(String path) {
                    // Goes through stopSubject, so nothing happens unless subscribeTransfers is
                    // active.
                    stopSubject.onNext(path);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error when request stop music");
                }
            });
    }

    /**
     *  Update the wear music data
     */
    public void updateWearMusic(List<MusicItem> items) {
        Single.just(items)
            .observeOn(HandlerScheduler.from(handler))
            .subscribe(new Action1<List<MusicItem>>() {
                @Override
                public void call(List<MusicItem> wearItems) {
                    // The map is rebuilt from scratch, so it reflects only the latest wear list.
                    wearMusic.clear();
                    for (MusicItem wearItem : wearItems) {
                        MusicItem localItem = findLocalMatch(wearItem);
                        if (localItem != null) {
                            // If two wear items match the same local item, the later one replaces
                            // the earlier. Wear items with no local match are left out.
                            wearMusic.put(localItem.path, wearItem);
                        } else {
                            Logger.withTag("music.data.transfer").d("Wear music %s not fount on mobile", wearItem.path);
                        }
                    }
                    reconcileQueues();
                }
            });
    }

    /**
     *  Update the local media store music data
     */
    public void updateLocalMusic(List<MusicItem> items) {
        Single.just(items)
            .observeOn(HandlerScheduler.from(handler))
            .subscribe(new Action1<List<MusicItem>>() {
                @Override
                public void call(List<MusicItem> items) {
                    localMusic.clear();
                    for (MusicItem item : items) {
                        // Duplicate paths keep the last item in the list.
                        localMusic.put(item.path, item);
                    }
                    reconcileQueues();
                }
            });
    }

    /**
     *  Pause the current transfer and stop processing the next file
     */
    public void pauseTransfer() {
        Logger.withTag("music.data.transfer").d("pause transfer");
        setPaused(true);
    }

    /**
     *  Resume the paused transfer start sending the next file
     */
    public void resumeTransfer() {
        Logger.withTag("music.data.transfer").d("resume transfer");
        setPaused(false);
    }

    /**
     *  Automatically receive transfer requests and start / stop actual file sending
     */
    public Subscription subscribeTransfers() {
        // Unsubscribing the returned group stops handling of start, stop and pause requests.
        CompositeSubscription group = new CompositeSubscription();

        // Bind the start action
        Subscription start = startSubject.asObservable()
            .flatMap(new Func1<String, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(String path) {
                    return startSending(path).toObservable();
                }
            })
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    // The result value is ignored: success and failure both move on to the next
                    // pending path.
                    processPending();
                }
            });
        group.add(start);

        // Bind the stop action
        Subscription stop = stopSubject.asObservable()
            .flatMap(new Func1<String, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(String path) {
                    return stopSending(path).toObservable();
                }
            })
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    processPending();
                }
            });
        group.add(stop);

        // Bind the pause action
        Subscription pause = pauseSubject.asObservable()
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String path) {
                        return pauseSending(path).toObservable();
                    }
                })
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        processPending();
                    }
                });
        group.add(pause);

        return group;
    }

    private void setPaused(boolean paused) {
        Single.just(paused)
            .observeOn(HandlerScheduler.from(handler))
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean paused) {
                    // Written on the handler thread, which is the thread processPending reads it
                    // on.
                    MusicTransferManager.this.paused = paused;
                    if (paused) {
                        // Request pause for all current sending
                        for (String path : sending) {
                            // Each sending path gets a pause request, which stops it and puts it
                            // back in pending if the stop succeeds.
                            pauseSubject.onNext(path);
                        }
                    } else {
                        // Triggers transfer for queued paths
                        processPending();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error when request pause music");
                }
            });
    }

    private MusicItem findLocalMatch(MusicItem wearItem) {
        // Returns the first local item in path order that isSameTrack accepts, or null if none
        // does.
        for (MusicItem localItem : localMusic.values()) {
            if (localItem.isSameTrack(wearItem)) {
                return localItem;
            }
        }
        return null;
    }

    private void reconcileQueues() {
        // Clean up sending list
        List<String> stopPaths = new ArrayList<>(sending);
        stopPaths.removeAll(localMusic.keySet());
        queueStop(stopPaths);
        // Clean up failed list
        failed.retainAll(localMusic.keySet());
        // Remove synced paths
        List<String> syncedPaths = new ArrayList<>(sending);
        // Sending paths that already have a wear match are stopped, which deletes the pushed data
        // item. For example, sending [a] with wear {a} stops [a].
        syncedPaths.retainAll(wearMusic.keySet());
        queueStop(syncedPaths);
    }

    private void processPending() {
        // While paused nothing starts; resumeTransfer calls this again through setPaused(false).
        if (paused) {
            Logger.withTag("music.data.transfer").d("Transfer pausing, skip this request");
            return;
        }

        // Do nothing when next path data item already present.
        Iterator<String> pendingIt = pending.iterator();
        if (!pendingIt.hasNext()) {
            Logger.withTag("music.data.transfer").d("No pending music, all clear.");
            return;
        }

        // Move next path
        String nextPath = pendingIt.next();
        if (sending.contains(nextPath)) {
            // Next path already in transfer
            return;
        }

        // The head stays pending until a later start, stop or pause completion calls
        // processPending again.
        if (sending.size() >= CONCURRENT_TRANSFER) {
            Logger.withTag("music.data.transfer").d("Max concurrent transfer %d exceeded, pending this request.", CONCURRENT_TRANSFER);
        } else {
            startSubject.onNext(nextPath);
        }
    }

    private Single<Boolean> startSending(final String path) {
        // A duplicate start for the same path finds it already moved out of pending and returns
        // false.
        if (!pending.contains(path)) {
            // Not pending any more, quit
            return Single.just(false);
        }

        Logger.withTag("music.data.transfer").d("Start sending file %s", path);
        // The path moves to sending before the asynchronous work, so queueStart and processPending
        // already see it as busy.
        sending.add(path);
        pending.remove(path);
        failed.remove(path);

        // sending was just given this path, so this check always passes here and the start message
        // is sent.
        return startTransferService()
            .flatMap(new Func1<Boolean, Single<Boolean>>() {
                @Override
                public Single<Boolean> call(Boolean started) {
                    // The started flag is ignored, and the file is put either way. The stored path
                    // keeps the name only, for example "/sdcard/x/song.mp3" becomes
                    // "/Music/song.mp3".
                    return MusicMessageSender.putFile(path, buildMusicPath(path));
                }
            })
            .observeOn(HandlerScheduler.from(handler))
            .onErrorReturn(new Func1<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error sending file for %s", path);
                    return false;
                }
            })
            .doOnSuccess(new Action1<Boolean>() {
                @Override
                public void call(Boolean success) {
                    Logger.withTag("music.data.transfer").d("File putToService? %s, %s", success, path);
                    // On success the path stays in sending until a stop, for example when
                    // reconciliation finds it on the wear side.
                    if (!success) {
                        sending.remove(path);
                        failed.add(path);
                    }
                }
            });
    }

    private Single<Boolean> stopSending(final String path) {
        Logger.withTag("music.data.transfer").d("Request stop file sending %s", path);
        // Pending and failed entries are dropped whether or not the path is sending.
        pending.remove(path);
        failed.remove(path);

        // A path that is not sending counts as already stopped.
        if (!sending.contains(path)) {
            // Not sending already
            return Single.just(true);
        }

        return MusicMessageSender.deleteFile(path)
            .observeOn(HandlerScheduler.from(handler))
            .onErrorReturn(new Func1<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error stop send for %s", path);
                    return false;
                }
            })
            .doOnSuccess(new Action1<Boolean>() {
                @Override
                public void call(Boolean success) {
                    Logger.withTag("music.data.transfer").d("File send stopped? %s, %s", success, path);
                    // Only a delete that removed at least one item clears the path from sending;
                    // otherwise it stays sending.
                    if (success) {
                        sending.remove(path);
                    }
                }
            })
            .flatMap(new Func1<Boolean, Single<? extends Boolean>>() {
                @Override
                public Single<? extends Boolean> call(Boolean success) {
                    if (!success) {
                        return Single.just(false);
                    }
                    // Whatever stopTransferService returns, a successful delete maps to true here.
                    return stopTransferService().map(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean aBoolean) {
                            return true;
                        }
                    });
                }
            })
            .onErrorReturn(new Func1<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    Logger.withTag("music.data.transfer").e(throwable, "Error send stop message for %s", path);
                    return false;
                }
            });
    }

    private Single<Boolean> pauseSending(final String path) {
        return stopSending(path)
            .map(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean success) {
                    Logger.withTag("music.data.transfer").d("Pause file send stopped? %s, %s", success, path);
                    if (success) {
                        // Put file back to pending queue
                        pending.add(path);
                    }
                    return success;
                }
            });
    }

    private String buildMusicPath(String path) {
        // Same file name under /Music
        File file = new File(path);
        File moved = new File("/Music", file.getName());
        return moved.getAbsolutePath();
    }

    private Single<Boolean> startTransferService() {
        // Skip if nothing is sending or pending
        if (sending.isEmpty() && pending.isEmpty()) {
            return Single.just(false);
        }
        return WearApi.messageApi.send("/file_manager/transfer/start", new byte[0])
            .toObservable()
            .map(new Func1<Integer, Boolean>() {
                @Override
                public Boolean call(Integer count) {
                    return count > 0;
                }
            })
            .first()
            .toSingle();
    }

    private Single<Boolean> stopTransferService() {
        // Skip if other file transferring in progress
        if (!sending.isEmpty() || !pending.isEmpty()) {
            return Single.just(false);
        }
        return WearApi.messageApi.send("/file_manager/transfer/stop", new byte[0])
            .toObservable()
            .map(new Func1<Integer, Boolean>() {
                @Override
                public Boolean call(Integer count) {
                    return count > 0;
                }
            })
            .first()
            .toSingle();
    }
}
