package com.torsazo.wear.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

/**
 * Grouping fields of a notification from the platform fields (API 20+) or, for notifications built
 * by the support library on older platforms, from its extras.
 */
public class LegacyNotificationUtil {
    private static final String EXTRA_GROUP_KEY = "android.support.groupKey";
    private static final String EXTRA_GROUP_SUMMARY = "android.support.isGroupSummary";
    private static final String EXTRA_SORT_KEY = "android.support.sortKey";

    public static String getGroup(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && notification.getGroup() != null) {
            return notification.getGroup();
        }
        return notification.extras != null ? notification.extras.getString(EXTRA_GROUP_KEY) : null;
    }

    public static boolean isGroupSummary(Notification notification) {
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return true;
        }
        return notification.extras != null && notification.extras.getBoolean(EXTRA_GROUP_SUMMARY);
    }

    public static String getSortKey(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && notification.getSortKey() != null) {
            return notification.getSortKey();
        }
        return notification.extras != null ? notification.extras.getString(EXTRA_SORT_KEY) : null;
    }

    /**
     * The large icon of a notification's extras: a Bitmap where the notification was built before
     * API 23 (or the extra was set by hand), an Icon from API 23 on. Null when there is none.
     */
    public static Bitmap getLargeIcon(Context context, Bundle extras) {
        Object icon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        if (icon instanceof Icon) {
            return ImageUtils.createBitmapFromDrawable(((Icon) icon).loadDrawable(context));
        }
        return (Bitmap) icon;
    }

    /**
     * The form Gmail read before RemoteInput results travelled as ClipData: each result as a plain
     * extra of the fill-in intent, under its result key.
     */
    public static void addRemoteInputResultsToIntentForGmail(Intent intent, Bundle results) {
        for (String key : results.keySet()) {
            intent.putExtra(key, results.getCharSequence(key));
        }
    }
}
