package com.torsazo.companion.appstore.server;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store's catalogue server, which the tree does not name: a small working
 * replacement in this process. It holds the apps (as the JSON records a server keeps, so every
 * answer is a fresh copy) with their APK bytes, and computes each answer from them. It has no
 * price or purchase. Tests fill it with the apps they make.
 */
public final class StoreCatalogue {
    private static final StoreCatalogue INSTANCE = new StoreCatalogue();

    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Map<String, byte[]> apks = new LinkedHashMap<>();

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

    public synchronized void remove(String id) {
        apps.remove(id);
        apks.remove(id);
    }

    public synchronized void clear() {
        apps.clear();
        apks.clear();
    }

    /** The app with this id; an unknown id is an error. */
    public synchronized AppInfo app(String id) throws IOException {
        String record = apps.get(id);
        if (record == null) {
            throw new IOException("应用不存在: " + id);
        }
        return JSON.parseObject(record, AppInfo.class);
    }

    /** The other apps of the app's category. */
    public synchronized List<AppInfo> related(String id) throws IOException {
        AppInfo app = app(id);
        List<AppInfo> related = new ArrayList<>();
        for (String record : apps.values()) {
            AppInfo other = JSON.parseObject(record, AppInfo.class);
            if (!other.id.equals(id) && other.detail.category == app.detail.category) {
                related.add(other);
            }
        }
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
        byte[] apk = apks.get(id);
        if (apk == null) {
            throw new IOException("安装包不存在: " + id);
        }
        return apk;
    }
}
