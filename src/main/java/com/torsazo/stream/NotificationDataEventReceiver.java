/*
 * Turns deletions of data items under /notify/ into local broadcasts asking for the matching phone
 * notification to be cancelled. A deleted path that splits into four parts carries a URL-encoded
 * key, and one that splits into five carries package, id and tag; other shapes are ignored. A path
 * registered through ignoreDeleteEvent suppresses exactly one later deletion of that path. The
 * static isSameNotification overloads compare a notification against a key or against a package,
 * id and tag triple.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.watch.DataEventTargetReceiver;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import companion.misc.Logger2;
import companion.misc.DataEvent;

public class NotificationDataEventReceiver implements DataEventTargetReceiver {
    private static final String TAG = "NotificationReceiver";

    /**
     * Paths whose next deletion should be skipped; each entry is removed by the first event that
     * matches it.
     */
    private Set<String> ignorePaths = new HashSet<String>();

    private final static String ACTION_CANCEL_NOTIFICATION_FROM_WEAR =
            "cancel.notification.from.wear";

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        return uri.getPath().startsWith("/notify/");
    }

    @Override
    public void handleDataEvent(DataEvent dataEvent) {
        CompanionApplication litwearApplication =
                CompanionApplication.getInstance();

        Logger2.debug(TAG, "Receive the dataEvent " + dataEvent.getDataItem().getUri()  + " with type " + dataEvent.getType());

        try {
            // type 2: the data item was deleted on the watch
            if (dataEvent.getType() == 2) {
                // Events of any other type fall through untouched.
                String path = dataEvent.getDataItem().getUri().getPath();

                // Because the path is removed on its first match, a second deletion of the same
                // path is handled normally.
                if (ignorePaths.contains(path)) {
                    ignorePaths.remove(path);
                } else {
                    String[] values = path.split("/");
                    // The leading slash gives an empty first part, so "/notify/a/b%20c" splits
                    // into "", "notify", "a", "b%20c", and the key decodes to "b c".
                    if (values.length == 4) {
                        String key =
                                URLDecoder.decode(values[3], "UTF-8");
                        Intent intent = new Intent(ACTION_CANCEL_NOTIFICATION_FROM_WEAR);
                        intent.putExtra("key", key);

                        LocalBroadcastManager.getInstance(litwearApplication).sendBroadcast(intent);
                    } else if (values.length == 5) {
                        // For example, "/notify/com.example/42/null" gives package com.example, id
                        // 42 and a null tag, because the literal "null" means no tag. A
                        // non-numeric id throws NumberFormatException, which is caught below.
                        String pkg = values[2];
                        int id = Integer.valueOf(values[3]);
                        String tag =
                                "null".equals(values[4]) ? null : URLDecoder.decode(values[4],
                                        "UTF-8");
                        // QQ and SMS proxy packages map to this app's own package name
                        String targetPackageName = pkg;
                        if("com.torsazo.op.qq".equals(pkg) || "com.torsazo.op.sms".equals(pkg)) {
                            targetPackageName = CompanionApplication.getInstance().getPackageName();
                        }
                        Intent intent = new Intent(ACTION_CANCEL_NOTIFICATION_FROM_WEAR);
                        intent.putExtra("packageName", targetPackageName);
                        intent.putExtra("id", id);
                        intent.putExtra("tag", tag);
                        LocalBroadcastManager.getInstance(litwearApplication).sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) {
            // Failures in decoding, parsing or broadcasting are logged here, and the event is
            // dropped.
            Logger2.error(TAG, "Fail to delete notification", e);
        }
    }

    /**
     * The argument is compared against the deleted item's URI path, so it has to be that exact
     * path.
     */
    public void ignoreDeleteEvent(String key) {
        ignorePaths.add(key);
    }

    @SuppressLint("NewApi")
    public static boolean isSameNotification(StatusBarNotification sbn, String key) {
        boolean result = false;
        if (key == null) {
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = key.equals(sbn.getKey());
        }

        return result;
    }

    /**
     * Always false for a null key; a NotificationData without a key never matches.
     */
    public static boolean isSameNotification(NotificationData notificationData, String key) {
        boolean result = false;
        result = key != null && key.equals(notificationData.getKey());
        return result;
    }


    /**
     * packageName must be non-null, or the equals call throws. Tags match when both are null or
     * when they are equal.
     */
    public static boolean isSameNotification(
            String packageName, int id, String tag, NotificationData notificationData) {
        if (packageName.equals(notificationData.getPackageName())
                && id == notificationData.getId()) {
            if (tag == null) {
                return notificationData.getTag() == null;
            } else {
                return tag.equals(notificationData.getTag());
            }
        }
        return false;
    }

    /**
     * A null packageName returns false here instead of throwing.
     */
    public static boolean isSameNotification(
            String packageName, int id, String tag, StatusBarNotification sbn) {
        if (packageName != null && packageName.equals(sbn.getPackageName()) && id == sbn.getId()) {
            if (tag == null) {
                return sbn.getTag() == null;
            } else {
                return tag.equals(sbn.getTag());
            }
        } else {
            return false;
        }
    }

}
