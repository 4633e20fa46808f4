package com.torsazo.companion.appstore.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.appstore.ActivityIntentHandler;
import com.torsazo.companion.appstore.AppDetailActivity;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.entity.AppTag;
import com.torsazo.companion.appstore.server.StoreCatalogue;
import com.torsazo.companion.appstore.service.download.DownloadDelegate;
import com.torsazo.companion.appstore.service.download.DownloadProxy;
import com.torsazo.companion.base.database.LocalAppDao;
import com.torsazo.companion.base.database.StoreDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import companion.misc.AccountManager;
import companion.misc.AppPrefs;
import companion.misc.DataMap;
import companion.misc.PackagePath;
import companion.misc.PutDataRequestBuilder;
import companion.misc.SettingsStore;
import mms.LocalAppEntity;

/**
 * The store's controller, one for the process: it talks to the store's catalogue on its worker
 * threads, hands each registered screen its AppFilterState and the answers on the main thread,
 * starts screens through the resumed one, and downloads apps and puts them on the watch, keeping
 * each app put there in table LOCAL_APP.
 */
public class AppMainController {
    private static final int BUFFER_SIZE = 8192;
    private static final int HISTORY_SIZE = 10;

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
    private final List<DiscoverView> discoverViews = new ArrayList<>();
    private final List<AppListView> listViews = new ArrayList<>();
    private final List<AppQueryView> queryViews = new ArrayList<>();
    private final List<AppListView2> listScreens = new ArrayList<>();
    private final List<SearchView> searchViews = new ArrayList<>();
    private final List<SearchResultView> resultViews = new ArrayList<>();
    /** The store's categories once loaded: a home screen that comes back shows them again. */
    private List<AppCategory> categories;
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

    public void register(DiscoverView view) {
        if (!discoverViews.contains(view)) {
            discoverViews.add(view);
        }
        view.setController(new AppFilterState(this));
        if (categories != null) {
            view.showCategories(categories);
        }
    }

    public void unregister(DiscoverView view) {
        discoverViews.remove(view);
    }

    void loadCategories(final DiscoverView view) {
        view.setLoading(true);
        worker.execute(() -> {
            try {
                final List<AppCategory> loaded = catalogue.categories();
                main.post(() -> {
                    categories = loaded;
                    if (discoverViews.contains(view)) {
                        view.showCategories(loaded);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (discoverViews.contains(view)) {
                        view.showError(e.getMessage());
                    }
                });
            }
        });
    }

    /** A list is handed its AppFilterState and loaded. */
    public void register(AppListView view) {
        if (!listViews.contains(view)) {
            listViews.add(view);
        }
        view.setController(new AppFilterState(this));
        loadAppList(view);
    }

    public void unregister(AppListView view) {
        listViews.remove(view);
    }

    /**
     * The apps of the list's category: the home list, my apps, the downloads, a category or a list
     * type; with a version key, the apps on the watch that the store has a newer version of.
     */
    void loadAppList(final AppListView view) {
        final String query = view.getQueryText();
        final String versionKey = view.getVersionKey();
        view.setLoading(true);
        worker.execute(() -> {
            try {
                final List<AppInfo> apps = new ArrayList<>();
                if (versionKey != null) {
                    apps.addAll(replacements(versionKey));
                } else {
                    for (AppInfo app : appsFor(query)) {
                        apps.add(withState(app));
                    }
                }
                main.post(() -> {
                    if (listViews.contains(view)) {
                        view.setLoading(false);
                        view.setEmptyState(apps.isEmpty());
                        view.onDataLoaded(apps);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (listViews.contains(view)) {
                        view.setLoading(false);
                        view.showError(e.getMessage());
                    }
                });
            }
        });
    }

    private List<AppInfo> appsFor(String query) throws IOException {
        if (String.valueOf(AppCategory.MINE).equals(query)) {
            return mine();
        }
        if (String.valueOf(AppCategory.DOWNLOADS).equals(query)) {
            synchronized (downloads) {
                return new ArrayList<>(downloads.values());
            }
        }
        if (String.valueOf(AppCategory.HOME).equals(query)) {
            return catalogue.home();
        }
        try {
            return catalogue.category(Integer.parseInt(query));
        } catch (NumberFormatException e) {
            return catalogue.list(query);
        }
    }

    /**
     * The store's newer versions, for the watch's system version, of the apps in LOCAL_APP; an app
     * being downloaded shows its download.
     */
    private List<AppInfo> replacements(String versionKey) throws IOException {
        Map<String, Integer> onWatch = new HashMap<>();
        for (Object row : localApps().loadAll()) {
            LocalAppEntity entity = (LocalAppEntity) row;
            onWatch.put(entity.getPackageName(), Integer.valueOf(entity.getVersion()));
        }
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo app : catalogue.replacements(versionKey, AppPrefs.getWatchVersion(), onWatch)) {
            synchronized (downloads) {
                AppInfo download = downloads.get(app.id);
                apps.add(download != null ? download : app);
            }
        }
        return apps;
    }

    public void register(AppListView2 view) {
        if (!listScreens.contains(view)) {
            listScreens.add(view);
        }
        view.setController(new AppFilterState(this));
    }

    public void unregister(AppListView2 view) {
        listScreens.remove(view);
    }

    /** The search screen: its history and the store's tags. */
    public void register(SearchView view) {
        if (!searchViews.contains(view)) {
            searchViews.add(view);
        }
        view.setController(new AppFilterState(this));
        loadSearchMain(view);
    }

    public void unregister(SearchView view) {
        searchViews.remove(view);
    }

    public void register(SearchResultView view) {
        if (!resultViews.contains(view)) {
            resultViews.add(view);
        }
        view.setController(new AppFilterState(this));
    }

    public void unregister(SearchResultView view) {
        resultViews.remove(view);
    }

    private SharedPreferences storePrefs() {
        return context.getSharedPreferences("appstore_settings", Context.MODE_PRIVATE);
    }

    /** The past keywords, the newest first. */
    private List<String> history() {
        return new ArrayList<>(JSON.parseArray(storePrefs().getString("search_history", "[]"), String.class));
    }

    void recordSearch(String keyword) {
        List<String> history = history();
        history.remove(keyword);
        history.add(0, keyword);
        while (history.size() > HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        storePrefs().edit().putString("search_history", JSON.toJSONString(history)).apply();
    }

    void clearSearchHistory(SearchView view) {
        storePrefs().edit().remove("search_history").apply();
        view.showHistory(new ArrayList<>());
    }

    void loadSearchMain(final SearchView view) {
        view.showHistory(history());
        worker.execute(() -> {
            try {
                final List<AppTag> tags = catalogue.tags();
                main.post(() -> {
                    if (searchViews.contains(view)) {
                        view.showSuggestions(tags);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (searchViews.contains(view)) {
                        view.showError(e.getMessage());
                    }
                });
            }
        });
    }

    void loadSearchHints(final String text, final SearchView view) {
        worker.execute(() -> {
            try {
                final List<String> hints = catalogue.hints(text);
                main.post(() -> {
                    if (searchViews.contains(view)) {
                        view.showResults(hints);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (searchViews.contains(view)) {
                        view.showError(e.getMessage());
                    }
                });
            }
        });
    }

    /** The apps found by name or tag. */
    void search(final String keyword, final SearchResultView view) {
        worker.execute(() -> {
            try {
                final List<AppInfo> results = new ArrayList<>();
                for (AppInfo app : catalogue.search(keyword)) {
                    results.add(withState(app));
                }
                main.post(() -> {
                    if (resultViews.contains(view)) {
                        view.onResultsLoaded(results);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (resultViews.contains(view)) {
                        view.showError(e.getMessage());
                    }
                });
            }
        });
    }

    /** The apps put on the watch through the store, as LOCAL_APP keeps them. */
    private List<AppInfo> mine() {
        List<AppInfo> apps = new ArrayList<>();
        for (Object row : localApps().loadAll()) {
            LocalAppEntity entity = (LocalAppEntity) row;
            AppInfo app = new AppInfo();
            app.id = entity.getOnlineId() != null ? String.valueOf(entity.getOnlineId()) : null;
            app.packageName = entity.getPackageName();
            app.status = AppInfo.STATUS_INSTALLED;
            app.detail = new AppInfo.Detail();
            app.detail.name = entity.getName();
            app.detail.description = entity.getDescription();
            app.detail.iconUrl = entity.getLogoUrl();
            app.detail.size = entity.getFileSize() != null ? entity.getFileSize() : 0;
            app.developer = new AppInfo.Developer();
            app.developer.name = entity.getDeveloperName();
            app.apkInfo = new AppInfo.ApkInfo();
            app.apkInfo.size = app.detail.size;
            app.apkInfo.versionCode = Integer.parseInt(entity.getVersion());
            apps.add(app);
        }
        return apps;
    }

    private LocalAppDao localApps() {
        return StoreDatabase.getInstance(context).getLocalAppDao();
    }

    /** Keeps the app put on the watch in LOCAL_APP, in place of an earlier row of its package. */
    private void recordInstall(AppInfo app) {
        LocalAppDao dao = localApps();
        dao.getDatabase().delete(LocalAppDao.TABLENAME, "PACKAGE_NAME=?", new String[] {app.packageName});
        Integer onlineId;
        try {
            onlineId = Integer.valueOf(app.id);
        } catch (NumberFormatException e) {
            onlineId = null;
        }
        String developer = app.developer != null ? app.developer.name : null;
        // VERSION holds the version code, which a newer version of the store's is compared with.
        String version = String.valueOf(app.apkInfo != null ? app.apkInfo.versionCode : 0);
        dao.insert(new LocalAppEntity(null, onlineId, app.detail.category, developer, app.detail.getName(),
                app.detail.getIconUrl(), app.detail.getDescription(), developer, app.packageName, version,
                app.apkInfo != null ? app.apkInfo.size : app.detail.getSize()));
    }

    /** My apps' counts: the apps in LOCAL_APP and the downloads under way. */
    public void registerView(AppQueryView view) {
        if (!queryViews.contains(view)) {
            queryViews.add(view);
        }
        view.onFilterChanged(new AppFilterState(this));
        updateCounts();
    }

    public void unregisterView(AppQueryView view) {
        queryViews.remove(view);
    }

    private void updateCounts() {
        worker.execute(() -> {
            final int mine = (int) localApps().count();
            main.post(() -> {
                for (AppQueryView view : new ArrayList<>(queryViews)) {
                    view.setMineCount(mine);
                    view.setDownloadCount(downloads.size());
                }
            });
        });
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
        }
        if (app.packageName == null) {
            return app;
        }
        SQLiteDatabase db = localApps().getDatabase();
        if (DatabaseUtils.queryNumEntries(db, LocalAppDao.TABLENAME, "PACKAGE_NAME=?",
                new String[] {app.packageName}) > 0) {
            app.status = AppInfo.STATUS_INSTALLED;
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
                    if (requestListeners.contains(listener)) {
                        listener.onAppRefreshed(app);
                        listener.onRefreshed(true);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (requestListeners.contains(listener)) {
                        listener.showError(e.getMessage());
                        listener.onRefreshed(false);
                    }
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
        updateCounts();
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
        component.putAsset("apk", Asset.createFromBytes(bytes));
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
                if (onWatch) {
                    recordInstall(app);
                }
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
        }
        reportStatus(app);
        updateCounts();
        if (success) {
            for (AppListView view : new ArrayList<>(listViews)) {
                view.onAppInstalled(app);
            }
        } else {
            reportError(app, error);
        }
    }
}
