package com.torsazo.companion.appstore.server;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.appstore.entity.AppCategory;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.entity.AppTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
    private final Map<String, List<String>> lists = new LinkedHashMap<>();
    private boolean available = true;
    private int hintRequests;
    private int searchRequests;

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

    /** A named list of the store (a list type), its apps in order. */
    public synchronized void putList(String type, String... ids) {
        lists.put(type, java.util.Arrays.asList(ids));
    }

    public synchronized int hintRequests() {
        return hintRequests;
    }

    public synchronized int searchRequests() {
        return searchRequests;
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
        lists.clear();
        available = true;
        hintRequests = 0;
        searchRequests = 0;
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

    /** The apps of a list type; an unknown type is an error. */
    public synchronized List<AppInfo> list(String type) throws IOException {
        checkAvailable();
        List<String> ids = lists.get(type);
        if (ids == null) {
            throw new IOException("未知的列表: " + type);
        }
        List<AppInfo> apps = new ArrayList<>();
        for (String id : ids) {
            apps.add(app(id));
        }
        return apps;
    }

    /** The tags of the apps, each once, in the order the apps give them. */
    public synchronized List<AppTag> tags() throws IOException {
        checkAvailable();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (AppInfo app : all()) {
            names.addAll(app.detail.tags);
        }
        List<AppTag> tags = new ArrayList<>();
        for (String name : names) {
            AppTag tag = new AppTag();
            tag.name = name;
            tags.add(tag);
        }
        return tags;
    }

    /** The names of the apps whose name holds the text. */
    public synchronized List<String> hints(String text) throws IOException {
        checkAvailable();
        hintRequests++;
        List<String> hints = new ArrayList<>();
        for (AppInfo app : all()) {
            if (app.detail.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                hints.add(app.detail.name);
            }
        }
        return hints;
    }

    /** The apps whose name holds the keyword or that carry it as a tag. */
    public synchronized List<AppInfo> search(String keyword) throws IOException {
        checkAvailable();
        searchRequests++;
        String key = keyword.toLowerCase(Locale.ROOT);
        List<AppInfo> found = new ArrayList<>();
        for (AppInfo app : all()) {
            if (app.detail.name.toLowerCase(Locale.ROOT).contains(key) || app.detail.tags.contains(keyword)) {
                found.add(app);
            }
        }
        return found;
    }

    /**
     * The store's versions of the installed apps (package -> version code) that are newer and run
     * on the watch's system version, asked by version key ticwear_version.
     */
    public synchronized List<AppInfo> replacements(String versionKey, long systemVersion,
            Map<String, Integer> installed) throws IOException {
        checkAvailable();
        if (!"ticwear_version".equals(versionKey)) {
            throw new IOException("未知的版本参数: " + versionKey);
        }
        List<AppInfo> newer = new ArrayList<>();
        for (AppInfo app : all()) {
            Integer version = installed.get(app.packageName);
            if (version != null && app.apkInfo.versionCode > version && app.apkInfo.minSystemVersion <= systemVersion) {
                newer.add(app);
            }
        }
        return newer;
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
