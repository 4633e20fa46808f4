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

/**
 * Keeps the phone-side music transfer queues. A path moves from pending to sending, and on to
 * failed if the send reports failure. queueStart skips paths already pending or sending, so a path
 * is in at most one of those two.
 */
public class MusicTransferManager {
    /**
     * processPending starts a new path only while sending holds fewer than this many, so with 1
     * the files go one at a time.
     */
    private static final int CONCURRENT_TRANSFER = 1;
    private final bux<String> startSubject = bux.q();
    private final bux<String> stopSubject = bux.q();
    private final bux<String> pauseSubject = bux.q();

    private final Map<String, MusicItem> localMusic = new TreeMap<>();
    /**
     * Keyed by the matching local path, not the watch path, so its keys can be compared directly
     * with sending and localMusic.
     */
    private final Map<String, MusicItem> wearMusic = new TreeMap<>();

    private final TransferQueue<String, MusicItem> pending;
    private final TransferQueue<String, MusicItem> sending;
    private final TransferQueue<String, MusicItem> failed;

    private final Handler handler;
    private boolean paused = false;

    public MusicTransferManager() {
        // Every queue gets this lookup, which reads localMusic, so a path missing from the local
        // library maps to null.
        bqk<String, MusicItem> keyLookup = new bqk<String, MusicItem>() {
            @Override
            public MusicItem call(String s) {
                return localMusic.get(s);
            }
        };
        pending = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        sending = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        failed = new TransferQueue<>(new LinkedList<String>(), keyLookup);
        // A Handler built with no Looper argument binds to the current thread's Looper, so this
        // manager must be constructed on a thread that has one.
        handler = new Handler();
    }

    public bps<Collection<MusicItem>> getPending() {
        return pending.observable();
    }

    public bps<Collection<MusicItem>> getSending() {
        return sending.observable();
    }

    /**
     *  Trigger the start send procedure for music item paths
     */
    public void queueStart(List<String> paths) {
        bps.a(paths)
            .a(bqd.a(handler))
            .a(new bqg<String>() {
                @Override
                public void call(String path) {
                    // A path that is already queued or in flight is not added a second time. A
                    // path in failed only is queued again.
                    if (sending.contains(path) || pending.contains(path)) {
                        // Sending / pending already, do nothing
                        return;
                    }
                    pending.add(path);
                    processPending();
                }
            }, new bqg<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error when request transfer music");
                }
            });
    }

    /**
     *  Trigger stop music sending
     */
    public void queueStop(List<String> paths) {
        bps.a(paths)
            .a(bqd.a(handler))
            .a(new bqg<String>() {
                @Override
                public void call(String path) {
                    // The stop itself is done by the stop binding in subscribeTransfers, which
                    // reads stopSubject.
                    stopSubject.onNext(path);
                }
            }, new bqg<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error when request stop music");
                }
            });
    }

    /**
     *  Update the wear music data
     */
    public void updateWearMusic(List<MusicItem> items) {
        bpw.a(items)
            .a(bqd.a(handler))
            .a(new bqg<List<MusicItem>>() {
                @Override
                public void call(List<MusicItem> wearItems) {
                    // Rebuilt from scratch on every update. A watch item with no local match is
                    // dropped, so it never counts as synced.
                    wearMusic.clear();
                    for (MusicItem wearItem : wearItems) {
                        // Matching is by track, not by path, and the result is stored under the
                        // local path.
                        MusicItem localItem = findLocalMatch(wearItem);
                        if (localItem != null) {
                            wearMusic.put(localItem.path, wearItem);
                        } else {
                            bvf.a("music.data.transfer").d("Wear music %s not fount on mobile", wearItem.path);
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
        bpw.a(items)
            .a(bqd.a(handler))
            .a(new bqg<List<MusicItem>>() {
                @Override
                public void call(List<MusicItem> items) {
                    // Replaced wholesale; reconcileQueues then acts on queued paths that are no
                    // longer present.
                    localMusic.clear();
                    for (MusicItem item : items) {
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
        bvf.a("music.data.transfer").d("pause transfer");
        setPaused(true);
    }

    /**
     *  Resume the paused transfer start sending the next file
     */
    public void resumeTransfer() {
        bvf.a("music.data.transfer").d("resume transfer");
        setPaused(false);
    }

    /**
     *  Automatically receive transfer requests and start / stop actual file sending
     */
    public bpz subscribeTransfers() {
        // All three bindings are added to the returned group. After each start, stop or pause
        // finishes, processPending runs to pick the next path.
        bst group = new bst();

        // Bind the start action
        bpz start = startSubject.h()
            .a(new bqk<String, bps<Boolean>>() {
                @Override
                public bps<Boolean> call(String path) {
                    // Resolves false without sending if the path has left pending in the meantime.
                    return startSending(path).a();
                }
            })
            .a(new bqg<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    processPending();
                }
            });
        group.a(start);

        // Bind the stop action
        bpz stop = stopSubject.h()
            .a(new bqk<String, bps<Boolean>>() {
                @Override
                public bps<Boolean> call(String path) {
                    return stopSending(path).a();
                }
            })
            .a(new bqg<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    processPending();
                }
            });
        group.a(stop);

        // Bind the pause action
        bpz pause = pauseSubject.h()
                .a(new bqk<String, bps<Boolean>>() {
                    @Override
                    public bps<Boolean> call(String path) {
                        return pauseSending(path).a();
                    }
                })
                .a(new bqg<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        processPending();
                    }
                });
        group.a(pause);

        return group;
    }

    /**
     * Pausing stops every current send and puts each path back in pending through pauseSending.
     * Resuming only calls processPending again.
     */
    private void setPaused(boolean paused) {
        bpw.a(paused)
            .a(bqd.a(handler))
            .a(new bqg<Boolean>() {
                @Override
                public void call(Boolean paused) {
                    MusicTransferManager.this.paused = paused;
                    if (paused) {
                        // Request pause for all current sending
                        for (String path : sending) {
                            pauseSubject.onNext(path);
                        }
                    } else {
                        // Triggers transfer for queued paths
                        processPending();
                    }
                }
            }, new bqg<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error when request pause music");
                }
            });
    }

    /**
     * Linear scan; the first local item, in path order, that isSameTrack wins.
     */
    private MusicItem findLocalMatch(MusicItem wearItem) {
        for (MusicItem localItem : localMusic.values()) {
            if (localItem.isSameTrack(wearItem)) {
                return localItem;
            }
        }
        return null;
    }

    /**
     * Stops sending paths that are no longer local. Drops failed paths that are no longer local.
     * Stops sending paths already matched on the watch. Pending is left as is here.
     */
    private void reconcileQueues() {
        // Clean up sending list
        List<String> stopPaths = new ArrayList<>(sending);
        stopPaths.removeAll(localMusic.keySet());
        queueStop(stopPaths);
        // Clean up failed list
        failed.retainAll(localMusic.keySet());
        // Remove synced paths
        List<String> syncedPaths = new ArrayList<>(sending);
        syncedPaths.retainAll(wearMusic.keySet());
        queueStop(syncedPaths);
    }

    /**
     * Starts at most one path per call, always the head of pending. It changes nothing when
     * paused, when pending is empty, when the head is already sending, or when the concurrency
     * limit is reached.
     */
    private void processPending() {
        if (paused) {
            bvf.a("music.data.transfer").d("Transfer pausing, skip this request");
            return;
        }

        // Do nothing when next path data item already present.
        Iterator<String> pendingIt = pending.iterator();
        if (!pendingIt.hasNext()) {
            bvf.a("music.data.transfer").d("No pending music, all clear.");
            return;
        }

        // Move next path
        String nextPath = pendingIt.next();
        if (sending.contains(nextPath)) {
            // Next path already in transfer
            return;
        }

        if (sending.size() >= CONCURRENT_TRANSFER) {
            bvf.a("music.data.transfer").d("Max concurrent transfer %d exceeded, pending this request.", CONCURRENT_TRANSFER);
        } else {
            startSubject.onNext(nextPath);
        }
    }

    /**
     * Precondition: the path is still in pending; otherwise this resolves false and changes
     * nothing.
     */
    private bpw<Boolean> startSending(final String path) {
        if (!pending.contains(path)) {
            // Not pending any more, quit
            return bpw.a(false);
        }

        bvf.a("music.data.transfer").d("Start sending file %s", path);
        // The path is added to sending before it leaves pending, so it is never in neither queue.
        sending.add(path);
        pending.remove(path);
        failed.remove(path);

        // putFile runs whatever the start message returned, because started is not checked.
        return startTransferService()
            .a(new bqk<Boolean, bpw<Boolean>>() {
                @Override
                public bpw<Boolean> call(Boolean started) {
                    return MusicMessageSender.putFile(path, buildMusicPath(path));
                }
            })
            .a(bqd.a(handler))
            .d(new bqk<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error sending file for %s", path);
                    return false;
                }
            })
            .b(new bqg<Boolean>() {
                @Override
                public void call(Boolean success) {
                    bvf.a("music.data.transfer").d("File putToService? %s, %s", success, path);
                    // A failed path is not retried on its own; only a new queueStart sends it
                    // again.
                    if (!success) {
                        sending.remove(path);
                        failed.add(path);
                    }
                }
            });
    }

    /**
     * Pending and failed entries are always cleared for the path. The result is true when the path
     * was not sending. If the delete fails, the path stays in sending.
     */
    private bpw<Boolean> stopSending(final String path) {
        bvf.a("music.data.transfer").d("Request stop file sending %s", path);
        pending.remove(path);
        failed.remove(path);

        if (!sending.contains(path)) {
            // Not sending already
            return bpw.a(true);
        }

        return MusicMessageSender.deleteFile(path)
            .a(bqd.a(handler))
            .d(new bqk<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error stop send for %s", path);
                    return false;
                }
            })
            .b(new bqg<Boolean>() {
                @Override
                public void call(Boolean success) {
                    bvf.a("music.data.transfer").d("File send stopped? %s, %s", success, path);
                    if (success) {
                        sending.remove(path);
                    }
                }
            })
            .a(new bqk<Boolean, bpw<? extends Boolean>>() {
                @Override
                public bpw<? extends Boolean> call(Boolean success) {
                    if (!success) {
                        return bpw.a(false);
                    }
                    // stopTransferService gives false while other work remains; that is mapped to
                    // true here because this file itself was stopped.
                    return stopTransferService().c(new bqk<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean aBoolean) {
                            return true;
                        }
                    });
                }
            })
            .d(new bqk<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    bvf.a("music.data.transfer").e(throwable, "Error send stop message for %s", path);
                    return false;
                }
            });
    }

    private bpw<Boolean> pauseSending(final String path) {
        // Pause is a stop followed by re-queueing: on success the path returns to pending, so a
        // resume sends it again.
        return stopSending(path)
            .c(new bqk<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean success) {
                    bvf.a("music.data.transfer").d("Pause file send stopped? %s, %s", success, path);
                    if (success) {
                        // Put file back to pending queue
                        pending.add(path);
                    }
                    return success;
                }
            });
    }

    /**
     * Example: "/sdcard/a/song.mp3" gives "/Music/song.mp3". Only the file name is kept, so
     * same-named files from different folders get the same target.
     */
    private String buildMusicPath(String path) {
        // Same file name under /Music
        File file = new File(path);
        File moved = new File("/Music", file.getName());
        return moved.getAbsolutePath();
    }

    private bpw<Boolean> startTransferService() {
        // Skip if nothing is sending or pending
        if (sending.isEmpty() && pending.isEmpty()) {
            return bpw.a(false);
        }
        return WearApi.messageApi.send("/file_manager/transfer/start", new byte[0])
            .d()
            .d(new bqk<Integer, Boolean>() {
                @Override
                public Boolean call(Integer count) {
                    return count > 0;
                }
            })
            .e()
            .a();
    }

    private bpw<Boolean> stopTransferService() {
        // Skip if other file transferring in progress
        if (!sending.isEmpty() || !pending.isEmpty()) {
            return bpw.a(false);
        }
        return WearApi.messageApi.send("/file_manager/transfer/stop", new byte[0])
            .d()
            .d(new bqk<Integer, Boolean>() {
                @Override
                public Boolean call(Integer count) {
                    return count > 0;
                }
            })
            .e()
            .a();
    }
}
