/*
 * Keeps one PageSession per page name and forwards lifecycle callbacks to it, so each page's
 * visible time is reported as a view event when the page is destroyed. The expected order per page
 * is onCreate, then any onShow and onHide pairs, then onDestroy. Calls for a name with no session
 * are only logged, and reports go through the CommonTrack builder factory given at construction.
 */
package com.torsazo.log.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.CommonTrack;

import java.util.HashMap;
import java.util.Map;

import companion.misc.Logger3;

/**
 * Page visible duration tracker.
 * Not thread safe.
 *
 * Create instance and call PageTracker methods
 * of Activity onCreate(), onResume(), onPause() and onDestroy(),
 * Fragment setUserVisibleHint(), onDestroy() or similar.
 *
 * Need to call at where page should close when using for Fragment.
 *
 * Page name should be unique within a tracker.
 */
public class PageTracker {
  static final String TAG = "PageTracker";

  private final Map<String, PageSession> sessionMap = new HashMap<>();
  @NonNull private final CommonTrack.BuilderFactory builderFactory;

  public PageTracker(@NonNull CommonTrack.BuilderFactory builderFactory) {
    this.builderFactory = builderFactory;
  }

  public PageTracker(@NonNull Analytics analytics, @NonNull String category, @NonNull String tag) {
    this(CommonTrack.BuilderFactory.with(analytics, category, tag));
  }

  public void onCreate(String pageName) {
    onCreate(pageName, null);
  }

  /**
   * Reusing a name replaces the existing session, whose accumulated time is dropped without a
   * report; a null category is stored as given.
   */
  public void onCreate(String pageName, @Nullable String category) {
    PageSession session = new PageSession(pageName, category);
    sessionMap.put(pageName, session);
    Logger3.debug(TAG, "Page %s onCreate", pageName);
  }

  public void onDestroy(String pageName) {
    // The session is removed before reporting, so a repeated onDestroy for the same name sends
    // nothing and each session reports at most once.
    PageSession session = sessionMap.get(pageName);
    if (session != null) {
      sessionMap.remove(pageName);
      session.destroyAndReport(builderFactory);
    }
    Logger3.debug(TAG, "Page %s onDestroy", pageName);
  }

  public void onShow(String pageName) {
    // An unknown name is ignored apart from the debug log; for example, onShow before onCreate
    // records nothing.
    PageSession session = sessionMap.get(pageName);
    if (session != null) {
      session.show();
    }
    Logger3.debug(TAG, "Page %s onShow", pageName);
  }

  public void onHide(String pageName) {
    PageSession session = sessionMap.get(pageName);
    if (session != null) {
      session.hide();
    }
    Logger3.debug(TAG, "Page %s onHide", pageName);
  }

  /**
   * Unlike show and hide, an unknown name is logged as an error here; the new category is the one
   * used in the eventual report.
   */
  public void setCategory(String pageName, String category) {
    if (sessionMap.containsKey(pageName)) {
      PageSession session = sessionMap.get(pageName);
      session.setCategory(category);
      Logger3.debug(TAG, "Page %s setCategory %s ", pageName, category);
    } else {
      Logger3.error(TAG, "Page %s not create, can't set category %s", pageName, category);
    }
  }
}
