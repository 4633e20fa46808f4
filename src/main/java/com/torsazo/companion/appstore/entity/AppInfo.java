package com.torsazo.companion.appstore.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * An app of the store: its detail (what the store shows), its developer, its APK, and the state
 * the phone keeps for it (download progress 0-100, status).
 */
public class AppInfo {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_INSTALLED = 2;

    public String id;
    public String packageName;
    public int progress;
    public int status;
    public Detail detail;
    public Developer developer;
    public ApkInfo apkInfo;

    public static class Detail {
        public String name;
        public String description;
        public String summary;
        public long size;
        public String iconUrl;
        public long downloadCount;
        public float score;
        public int category;
        public List<String> tags = new ArrayList<>();
        public List<String> screenshots = new ArrayList<>();
        public List<AppComment> comments = new ArrayList<>();

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getSummary() {
            return summary;
        }

        public long getSize() {
            return size;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public long getDownloadCount() {
            return downloadCount;
        }

        public float getScore() {
            return score;
        }
    }

    public static class Developer {
        public long userId;
        public String name;

        public long getUserId() {
            return userId;
        }
    }

    public static class ApkInfo {
        public long size;
        public int versionCode;
        public String versionName;
        /** The lowest watch system version the APK runs on. */
        public long minSystemVersion;

        public long getSize() {
            return size;
        }
    }

    /**
     * A count as the store shows it: below ten thousand as it is, then in 万 (ten thousands) and
     * 亿 (hundred millions) with one decimal, "12345" giving "1.2万"; text that is no number stays.
     */
    public static String formatCount(String count) {
        long n;
        try {
            n = Long.parseLong(count);
        } catch (NumberFormatException e) {
            return count;
        }
        if (n < 10000L) {
            return String.valueOf(n);
        }
        if (n < 100000000L) {
            return String.format(java.util.Locale.US, "%.1f万", n / 10000.0);
        }
        return String.format(java.util.Locale.US, "%.1f亿", n / 100000000.0);
    }

    /**
     * Lets go of a screen's list of apps when it pauses: the list is emptied (the adapters keep
     * their own copies) and the next attach loads it again.
     */
    public static void recycleAll(List<AppInfo> apps) {
        apps.clear();
    }
}
