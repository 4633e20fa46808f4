package com.torsazo.companion.appstore.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.appstore.ActivityIntentHandler;
import com.torsazo.companion.appstore.AppDetailActivity;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.server.StoreCatalogue;
import com.torsazo.companion.appstore.service.download.DownloadDelegate;
import com.torsazo.companion.appstore.service.download.DownloadProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import companion.misc.AccountManager;
import companion.misc.DataMap;
import companion.misc.PackagePath;
import companion.misc.PutDataRequestBuilder;
import companion.misc.SettingsStore;

/**
 * The store's controller, one for the process: it talks to the store's catalogue on its worker
 * threads, hands each registered screen its AppFilterState and the answers on the main thread,
 * starts screens through the resumed one, and downloads apps and puts them on the watch.
 */
public class AppMainController {
    private static final int BUFFER_SIZE = 8192;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "appstore");
        thread.setDaemon(true);
        return thread;
    });
    private final StoreCatalogue catalogue = StoreCatalogue.getInstance();
    private final List<AppRequestListener> requestListeners = new ArrayList<>();
    /** Request listeners that have been given their app once: later loads refresh it. */
    private final Set<AppRequestListener> loaded = Collections.newSetFromMap(new WeakHashMap<>());
    /** Apps being downloaded and put on the watch, by id. */
    private final Map<String, AppInfo> downloads = new LinkedHashMap<>();
    /** Packages put on the watch through the store. */
    private final Set<String> installed = new HashSet<>();
    private ActivityIntentHandler intentHandler;
    private int nextTaskId;

    public AppMainController(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerListener(ActivityIntentHandler handler) {
        intentHandler = handler;
    }

    public void unregisterListener(ActivityIntentHandler handler) {
        if (intentHandler == handler) {
            intentHandler = null;
        }
    }

    /** A store screen came to the front: it gets the progress of the downloads under way. */
    public void resume() {
        for (AppInfo app : downloads.values()) {
            reportProgress(app);
        }
    }

    /** A store screen left the front: until the next resume, screens open in a task of their own. */
    public void pause() {
        intentHandler = null;
    }

    public void registerRequestListener(AppRequestListener listener) {
        if (!requestListeners.contains(listener)) {
            requestListeners.add(listener);
        }
        listener.setLoader(new AppFilterState(this));
        loadApp(listener);
    }

    public void unregisterListener(AppRequestListener listener) {
        requestListeners.remove(listener);
    }

    /**
     * The listener's app from the catalogue: the first time with the loading state, then
     * onAppLoaded or showError; later times as a refresh that keeps what is shown.
     */
    private void loadApp(final AppRequestListener listener) {
        final String id = listener.getAppId();
        final boolean refresh = loaded.contains(listener);
        if (!refresh) {
            listener.showLoading(true);
        }
        worker.execute(() -> {
            try {
                final AppInfo app = withState(catalogue.app(id));
                main.post(() -> {
                    if (requestListeners.contains(listener)) {
                        loaded.add(listener);
                        if (refresh) {
                            listener.onAppRefreshed(app);
                            listener.onRefreshed(true);
                        } else {
                            listener.onAppLoaded(app);
                        }
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (requestListeners.contains(listener)) {
                        listener.showError(e.getMessage());
                        if (refresh) {
                            listener.onRefreshed(false);
                        }
                    }
                });
            }
        });
    }

    /** The app as the phone knows it: the download under way, or installed through the store. */
    private AppInfo withState(AppInfo app) {
        synchronized (downloads) {
            AppInfo download = downloads.get(app.id);
            if (download != null) {
                return download;
            }
            if (installed.contains(app.packageName)) {
                app.status = AppInfo.STATUS_INSTALLED;
            }
        }
        return app;
    }

    void loadRelated(final String appId, final AppFilterState.AppsCallback callback) {
        worker.execute(() -> {
            try {
                final List<AppInfo> related = catalogue.related(appId);
                main.post(() -> callback.onApps(related));
            } catch (IOException e) {
                main.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    void submitComment(final AppComment comment, final AppRequestListener listener) {
        comment.userId = AccountManager.getInstance(context).getUserId();
        comment.time = System.currentTimeMillis();
        final String id = listener.getAppId();
        worker.execute(() -> {
            try {
                final AppInfo app = withState(catalogue.comment(id, comment));
                main.post(() -> {
                    listener.onAppRefreshed(app);
                    listener.onRefreshed(true);
                });
            } catch (IOException e) {
                main.post(() -> {
                    listener.showError(e.getMessage());
                    listener.onRefreshed(false);
                });
            }
        });
    }

    /** Starts a store screen through the resumed one, else in a task of its own. */
    void startActivity(Intent intent) {
        if (intentHandler != null) {
            intentHandler.startActivity(intent);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void openAppDetail(AppInfo app) {
        startActivity(new Intent(context, AppDetailActivity.class).putExtra("_id", app.id));
    }

    /**
     * Downloads the app's APK from the store and puts it on the watch; an app that is being
     * downloaded or is installed is left as it is.
     */
    void install(final AppInfo app) {
        synchronized (downloads) {
            if (app.status != AppInfo.STATUS_NONE || downloads.containsKey(app.id)) {
                return;
            }
            app.status = AppInfo.STATUS_DOWNLOADING;
            app.progress = 0;
            downloads.put(app.id, app);
        }
        reportStatus(app);
        final int taskId = ++nextTaskId;
        final DownloadDelegate delegate = new AppDownload(app);
        worker.execute(() -> download(taskId, app, delegate));
    }

    private void download(int taskId, AppInfo app, DownloadDelegate delegate) {
        File file = new File(context.getCacheDir(), "appstore/" + app.packageName + ".apk");
        long start = SystemClock.elapsedRealtime();
        try {
            byte[] apk = catalogue.apk(app.id);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                for (int done = 0; done < apk.length; ) {
                    int n = Math.min(BUFFER_SIZE, apk.length - done);
                    out.write(apk, done, n);
                    done += n;
                    long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
                    delegate.onProgress(taskId, done, apk.length, done * 1000f / elapsed);
                }
            }
            delegate.onFinish(taskId, app.id, file.getPath(), DownloadProxy.DownType.FILE.ordinal(), 0);
        } catch (IOException e) {
            delegate.onError(taskId, DownloadDelegate.ErrorCode.IO_ERROR, e.getMessage());
        }
    }

    /**
     * The app's package data item as PackageUpdateService writes it: status 0, the fingerprint
     * "versionCode|file time" and the APK as asset wearables/<package>/apk.
     */
    private boolean putOnWatch(AppInfo app, File apk) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(apk.toPath());
        PutDataRequestBuilder builder = PutDataRequestBuilder.create(PackagePath.buildPath(app.packageName));
        DataMap map = builder.getDataMap();
        map.putInt("status", 0);
        map.putString("fingerprint", (app.apkInfo != null ? app.apkInfo.versionCode : 0) + "|" + apk.lastModified());
        DataMap component = new DataMap();
        component.putAsset("apk", Asset.a(bytes));
        DataMap wearables = new DataMap();
        wearables.putDataMap(app.packageName, component);
        map.putDataMap("wearables", wearables);
        try {
            return SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(),
                    builder.asPutDataRequest().build()).await().getStatus().isSuccess();
        } catch (RuntimeException noClient) {
            return false;
        }
    }

    private void reportStatus(AppInfo app) {
        for (AppRequestListener listener : new ArrayList<>(requestListeners)) {
            if (app.id.equals(listener.getAppId())) {
                listener.onAppStatusChanged(app);
            }
        }
    }

    private void reportProgress(AppInfo app) {
        for (AppRequestListener listener : new ArrayList<>(requestListeners)) {
            if (app.id.equals(listener.getAppId())) {
                listener.onAppProgress(app);
            }
        }
    }

    private void reportError(AppInfo app, String error) {
        for (AppRequestListener listener : new ArrayList<>(requestListeners)) {
            if (app.id.equals(listener.getAppId())) {
                listener.showError(error);
            }
        }
    }

    /** One app's download: progress to the screens, then the watch, then the new state. */
    private class AppDownload extends DownloadDelegate {
        private final AppInfo app;

        AppDownload(AppInfo app) {
            this.app = app;
        }

        @Override
        public void onProgress(int taskId, int downloadedSize, int totalSize, float speed) {
            final int progress = (int) (downloadedSize * 100L / Math.max(1, totalSize));
            main.post(() -> {
                app.progress = progress;
                reportProgress(app);
            });
        }

        @Override
        public void onFinish(int taskId, String uri, String filePath, int kind, int headError) {
            boolean onWatch;
            try {
                onWatch = putOnWatch(app, new File(filePath));
            } catch (IOException e) {
                onWatch = false;
            }
            final boolean success = onWatch;
            main.post(() -> finished(app, success, success ? null : "安装到手表失败"));
        }

        @Override
        public void onError(int taskId, ErrorCode code, String errorInfo) {
            main.post(() -> finished(app, false, errorInfo));
        }
    }

    private void finished(AppInfo app, boolean success, String error) {
        synchronized (downloads) {
            downloads.remove(app.id);
            app.status = success ? AppInfo.STATUS_INSTALLED : AppInfo.STATUS_NONE;
            if (success) {
                installed.add(app.packageName);
            }
        }
        reportStatus(app);
        if (!success) {
            reportError(app, error);
        }
    }
}
