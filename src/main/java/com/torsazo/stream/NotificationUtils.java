/*
 * Provides static helpers that read and edit a Notification's extras, and that read the key and
 * user of a StatusBarNotification across API levels. A static initializer picks ImplApi21 on
 * Lollipop and later and ImplBase otherwise. getNotificationKey and getUser delegate to that
 * choice, so on older systems both return null. The extras helpers go through
 * NotificationCompat.getExtras and use fixed string keys.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {
    /**
     * Version-specific access to the key and user of a StatusBarNotification.
     */
    static interface Impl {
        public String getNotificationKey(StatusBarNotification sbn);
        public UserHandle getUser(StatusBarNotification sbn);
    }

    /**
     * The NewApi lint check is suppressed because this class is instantiated only when SDK_INT is
     * at least 21.
     */
    @SuppressLint("NewApi")
    static class ImplApi21 implements Impl {
        private ImplApi21() {
        }

        @Override
        public String getNotificationKey(StatusBarNotification sbn) {
          return sbn.getKey();
        }

        @Override
        public UserHandle getUser(StatusBarNotification sbn) {
            return sbn.getUser();
        }
    }

    /**
     * Fallback used below API 21, which returns null for both values.
     */
    static class ImplBase implements Impl {
        private ImplBase() {
        }

        @Override
        public String getNotificationKey(StatusBarNotification sbn) {
          return null;
        }

        @Override
        public UserHandle getUser(StatusBarNotification sbn) {
            return null;
        }
    }

    /**
     * Chosen once when the class loads, and never changed afterwards.
     */
    private static Impl IMPL;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new ImplApi21();
        } else {
            IMPL = new ImplBase();
        }
    }

    /**
     * Creates the wearable extensions bundle when it is absent and stores the bitmap under
     * "background" in it. This changes the notification's own extras.
     */
    public static void setNotificationWearableBackground(Notification notification, Bitmap bitmap) {
        Bundle extras = NotificationCompat.getExtras(notification);
        Bundle wBundle = extras.getBundle("android.wearable.EXTENSIONS");
        if(wBundle == null) {
            wBundle = new Bundle();
            extras.putBundle("android.wearable.EXTENSIONS", wBundle);
        }
        wBundle.putParcelable("background", bitmap);
    }

    public static boolean getMatchesRemoteInterruptionFilter(Notification notification) {
        Bundle extras = NotificationCompat.getExtras(notification);
        // Defaults to false when the flag is absent.
        return extras.getBoolean("com.google.android.wearable.stream.REMOTE_MATCHES_INTERRUPTION_FILTER", false);
    }

    public static boolean isOngoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    public static boolean isInterruptive(Notification notification) {
        // True when sound or vibration is requested, either through the defaults flags or through
        // an explicit sound or vibrate value.
        return (notification.defaults & Notification.DEFAULT_SOUND) != 0
                || (notification.defaults & Notification.DEFAULT_VIBRATE) != 0
                || notification.sound != null
                || notification.vibrate != null;
    }

    public static CharSequence getNotificationBigText(Notification notification) {
        Bundle extras = NotificationCompat.getExtras(notification);
        return extras.getCharSequence("android.bigText");
    }

    /**
     * Prefers the big-text content and falls back to plain EXTRA_TEXT; it returns null when
     * neither is set.
     */
    public static CharSequence getNotificationContentTextPreferBig(Notification notification) {
        CharSequence content = getNotificationBigText(notification);
        if (content == null) {
            content = NotificationCompat.getExtras(notification).getCharSequence(Notification.EXTRA_TEXT);
        }
        return content;
    }

    /**
     * Removes the whole wearable extensions bundle, including any background stored by
     * setNotificationWearableBackground.
     */
    public static void clearWearableExtensions(Notification notification) {
        NotificationCompat.getExtras(notification).remove("android.wearable.EXTENSIONS");
    }

    public static String getNotificationKey(StatusBarNotification sbn) {
        return IMPL.getNotificationKey(sbn);
    }

    public static UserHandle getUser(StatusBarNotification sbn) {
        return IMPL.getUser(sbn);
    }
}
