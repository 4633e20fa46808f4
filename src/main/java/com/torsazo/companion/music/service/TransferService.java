/*
 * Bound service that owns a TransferManager and hands it to clients through TransferBinder.
 * onCreate starts the manager, wraps it in the binder and sets up the keep-alive and the media
 * scanner. It then subscribes to two manager streams: a non-empty sync list makes the service
 * start itself, an empty one releases the keep-alive, and local music changes are passed to the
 * media scanner. onDestroy stops the manager, clears the subscriptions and tears down the helpers.
 */
package com.torsazo.companion.music.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.KeepAlive;
import companion.misc.Logger;
import companion.misc.MediaScanner;
import companion.misc.MusicItem;
import companion.misc.ServiceSubscriptions;
import companion.misc.StorageMusicItem;
import companion.misc.StorageUsage;
import companion.misc.TransferManager;
import rx.Observable;
import rx.functions.Action1;

public class TransferService extends Service {

    /**
     * Holds the stream subscriptions made in onCreate; cleared in onDestroy.
     */
    private final ServiceSubscriptions subscriptions = new ServiceSubscriptions(this);

    private TransferManager transferManager;

    private TransferBinder binder;

    private KeepAlive keepAlive;

    private MediaScanner mediaScanner;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance, which is created in onCreate.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.withTag("music.bg.TransService").i("TransferService onCreate");
        transferManager = new TransferManager(this);
        transferManager.start();
        binder = new TransferBinder(transferManager);
        keepAlive = new KeepAlive(this).setTag("music.bg.TransService");
        mediaScanner = new MediaScanner(this);

        // Pending sync work keeps the service started, and an empty sync list lets the keep-alive
        // go.
        subscriptions.subscribe(transferManager.getSyncList(), new Action1<List<StorageMusicItem>>() {
            @Override
            public void call(List<StorageMusicItem> list) {
                if (list.isEmpty()) {
                    releaseKeepAlive();
                } else {
                    ensureStarted();
                }
            }
        });

        // sample emits at most the newest list once per second and drops the lists in between, so
        // the media scanner runs at most once a second.
        subscriptions.subscribe(transferManager.getLocalMusic().sample(1000L, TimeUnit.MILLISECONDS),
                new Action1<List<StorageMusicItem>>() {
                    @Override
                    public void call(List<StorageMusicItem> items) {
                        mediaScanner.scan(items);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        transferManager.stop();
        subscriptions.clear();
        keepAlive.destroy();
        mediaScanner.stop();
        Logger.withTag("music.bg.TransService").i("TransferService onDestroy");
    }

    /**
     * startService is issued only while the keep-alive reports not alive, so a run of non-empty
     * sync lists does not repeat the start request.
     */
    private void ensureStarted() {
        if (!keepAlive.isAlive()) {
            Logger.withTag("music.bg.TransService").v("Starting service");
            startService(new Intent(getApplicationContext(), TransferService.class));
        }
    }

    private void releaseKeepAlive() {
        keepAlive.release();
    }

    /**
     * Plain Binder whose methods each forward to the manager. Clients in the same process get the
     * manager's Observables directly, since they cannot cross a process boundary.
     */
    public static class TransferBinder extends Binder {

        private final TransferManager manager;

        public TransferBinder(TransferManager manager) {
            this.manager = manager;
        }

        public Observable<List<MusicItem>> getRemoteItems() {
            return manager.getRemoteItems();
        }

        public Observable<List<StorageMusicItem>> getLocalMusic() {
            return manager.getLocalMusic();
        }

        public Observable<StorageUsage> getTransferState() {
            return manager.getTransferState();
        }

        public Observable<List<StorageMusicItem>> getSyncList() {
            return manager.getSyncList();
        }

        public void addPaths(List<String> paths) {
            manager.addPaths(paths);
        }

        public void removePaths(List<String> paths) {
            manager.removePaths(paths);
        }

        public void syncPaths(List<String> paths) {
            manager.syncPaths(paths);
        }

        public void deletePaths(List<String> paths) {
            manager.deletePaths(paths);
        }
    }
}
