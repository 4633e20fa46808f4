package com.torsazo.companion.appstore.server;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store's catalogue server, which the tree does not name: a small working
 * replacement in this process. It holds the categories and the apps (as the JSON records a server
 * keeps, so every answer is a fresh copy) with their APK bytes, and computes each answer from
 * them. It has no price or purchase. Tests fill it with what they make, and can take it off the
 * network (every answer is then an error).
 */
public final class StoreCatalogue {
    private static final StoreCatalogue INSTANCE = new StoreCatalogue();

    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Map<String, byte[]> apks = new LinkedHashMap<>();
    private final List<AppCategory> categories = new ArrayList<>();
    private boolean available = true;

    private StoreCatalogue() {
    }

    public static StoreCatalogue getInstance() {
        return INSTANCE;
    }

    /** Adds or replaces an app with the bytes of its APK. */
    public synchronized void put(AppInfo app, byte[] apk) {
        apps.put(app.id, JSON.toJSONString(app));
        apks.put(app.id, apk);
    }

    public synchronized void putCategory(AppCategory category) {
        categories.add(category);
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized void remove(String id) {
        apps.remove(id);
        apks.remove(id);
    }

    public synchronized void clear() {
        apps.clear();
        apks.clear();
        categories.clear();
        available = true;
    }

    private void checkAvailable() throws IOException {
        if (!available) {
            throw new IOException("网络错误");
        }
    }

    public synchronized List<AppCategory> categories() throws IOException {
        checkAvailable();
        return JSON.parseArray(JSON.toJSONString(categories), AppCategory.class);
    }

    /** The home list: every app, the most downloaded first. */
    public synchronized List<AppInfo> home() throws IOException {
        checkAvailable();
        List<AppInfo> home = all();
        home.sort(Comparator.comparingLong((AppInfo app) -> app.detail.downloadCount).reversed());
        return home;
    }

    /** The apps of a category. */
    public synchronized List<AppInfo> category(int id) throws IOException {
        checkAvailable();
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo app : all()) {
            if (app.detail.category == id) {
                apps.add(app);
            }
        }
        return apps;
    }

    private List<AppInfo> all() {
        List<AppInfo> all = new ArrayList<>();
        for (String record : apps.values()) {
            all.add(JSON.parseObject(record, AppInfo.class));
        }
        return all;
    }

    /** The app with this id; an unknown id is an error. */
    public synchronized AppInfo app(String id) throws IOException {
        checkAvailable();
        String record = apps.get(id);
        if (record == null) {
            throw new IOException("应用不存在: " + id);
        }
        return JSON.parseObject(record, AppInfo.class);
    }

    /** The other apps of the app's category. */
    public synchronized List<AppInfo> related(String id) throws IOException {
        AppInfo app = app(id);
        List<AppInfo> related = category(app.detail.category);
        related.removeIf(other -> other.id.equals(id));
        return related;
    }

    /** Stores the comment with the app (newest first) and answers the app as it now stands. */
    public synchronized AppInfo comment(String id, AppComment comment) throws IOException {
        AppInfo app = app(id);
        app.detail.comments.add(0, comment);
        apps.put(id, JSON.toJSONString(app));
        return app;
    }

    /** The bytes of the app's APK. */
    public synchronized byte[] apk(String id) throws IOException {
        checkAvailable();
        byte[] apk = apks.get(id);
        if (apk == null) {
            throw new IOException("安装包不存在: " + id);
        }
        return apk;
    }
}
