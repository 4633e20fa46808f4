/*
 * Accumulates how long one named page has been visible across any number of show and hide pairs,
 * and reports it once as a view event. show() records the first wall-clock entry time and opens a
 * visible span, hide() adds that span to the total, and destroyAndReport sends page, start time,
 * total duration and category.
 */
package com.torsazo.log.page;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.torsazo.log.CommonTrack;

import companion.misc.Logger3;

/**
 * For saving named page state.
 */
class PageSession {
  private final String name;
  private String category;
  private long pageEnterTime;
  private long visibleStart;
  private long duration;

  PageSession(String name, String category) {
    this.name = name;
    this.category = category;
    // Zero marks a time as not set yet.
    this.pageEnterTime = 0;
    this.visibleStart = 0;
    this.duration = 0;
  }

  String getName() {
    return name;
  }

  void setCategory(String category) {
    this.category = category;
  }

  String getCategory() {
    return category;
  }

  /**
   * Entry time is wall-clock and set only on the first show, while spans use elapsedRealtime so
   * clock changes don't skew them; a second show without hide restarts the span, so only time
   * since the last show counts.
   */
  void show() {
    long now = SystemClock.elapsedRealtime();
    if (pageEnterTime == 0) {
      pageEnterTime = System.currentTimeMillis();
    }
    visibleStart = now;
  }

  /**
   * Example: show at elapsed 5000 and hide at 8000 adds 3000; a repeated hide adds nothing because
   * visibleStart is reset to 0.
   */
  void hide() {
    long now = SystemClock.elapsedRealtime();
    if (visibleStart > 0 && now > visibleStart) {
      duration += now - visibleStart;
    }
    visibleStart = 0;
  }

  /**
   * Uses {@link CommonTrack.BuilderFactory#view()} for sending.
   */
  void destroyAndReport(@NonNull CommonTrack.BuilderFactory factory) {
    // A span still open at this point is not added, and a page that was never shown reports start
    // time 0.
    Logger3.info(PageTracker.TAG, "Send report for %s (%s) with time %d +%d",
        name, category, pageEnterTime, duration);
    factory.view()
        .page(name)
        .startTime(pageEnterTime)
        .duration(duration)
        .category(category)
        .track();
  }
}
