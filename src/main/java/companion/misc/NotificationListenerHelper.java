/*
 * Reports whether this app appears among the enabled notification listeners in secure settings. It
 * also opens the system listener settings screen while watching that setting. openSettings
 * registers a ContentObserver before launching the screen. The first change unregisters it and
 * passes the freshly read enabled state to the listener, so each registration yields at most one
 * callback.
 */
package companion.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class NotificationListenerHelper {

  public interface OnNotificationChangedListener {
    void onNotificationChanged(boolean opened);
  }

  private final Context context;
  private final String enabledListenersKey;
  private final Uri enabledListenersUri;
  /**
   * new Handler() binds to the constructing thread's Looper, so the helper must be built on a
   * Looper thread, and onChange runs there.
   */
  private final ContentObserver observer = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      boolean isOpen = NotificationListenerHelper.this.isListenerEnabled();
      if (observing) {
        context.getContentResolver().unregisterContentObserver(observer);
        observing = false;
      }
      if (listener != null) {
        listener.onNotificationChanged(isOpen);
      }
    }
  };
  private boolean observing;
  private OnNotificationChangedListener listener;

  public NotificationListenerHelper(Context context) {
    this.context = context;
    // The key is read reflectively. If the field can't be read, it stays null and
    // isListenerEnabled reports true.
    enabledListenersKey = readEnabledListenersKey();
    enabledListenersUri = Settings.Secure.getUriFor(enabledListenersKey);
  }

  public void openSettings(Activity activity, OnNotificationChangedListener listener) {
    this.listener = listener;
    try {
      // The observer is registered only when a listener exists and none is already registered. A
      // repeat call while observing just swaps the listener.
      if (listener != null && !observing) {
        context.getContentResolver().registerContentObserver(
            enabledListenersUri, false, observer);
        observing = true;
      }
      activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    } catch (ActivityNotFoundException e) {
      // If no activity handles the settings intent, the observer registered above is removed, so
      // no callback arrives.
      if (observing) {
        context.getContentResolver().unregisterContentObserver(observer);
        observing = false;
      }
      if (DebugLogger.isEnabled()) {
        Log.e("NotificationUtil", e.getMessage(), e);
      }
    }
  }

  private String readEnabledListenersKey() {
    String result = null;
    try {
      Class secureClazz = Class.forName("android.provider.Settings$Secure");
      Field field = secureClazz.getField("ENABLED_NOTIFICATION_LISTENERS");
      result = (String) field.get(null);
    } catch (Exception e) {
    }
    return result;
  }

  public boolean isListenerEnabled() {
    // Stays true when the key, resolver or package name is missing, so an unreadable setting
    // counts as enabled.
    boolean isEnabled = true;
    ContentResolver resolver = context.getContentResolver();
    String pkgName = context.getPackageName();
    if (enabledListenersKey != null && resolver != null && pkgName != null) {
      String notificationEnabledStr = Settings.Secure.getString(resolver, enabledListenersKey);
      DebugLogger.log("NotificationUtil", "isNotificationListenerEnabled packageNames " + notificationEnabledStr);
      // The setting is matched per colon-separated component entry against the package name.
      isEnabled = false;
      if (notificationEnabledStr != null) {
        for (String entry : notificationEnabledStr.split(":")) {
          // Entries are component names. With package com.a, "com.a/.L:com.b/.M" matches, while
          // "com.ab/.L" does not, because of the trailing slash.
          if (entry.startsWith(pkgName + "/")) {
            isEnabled = true;
          }
        }
      }
    }
    return isEnabled;
  }

}
