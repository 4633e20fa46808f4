/*
 * A custom view that draws a background image and one TimeZoneMarker per zone for the three-zone
 * configuration screen. setTimeZones rebuilds the marker list at fixed coordinates from the given
 * zones and requests a redraw. All markers share the one Paint set up in initResources. onDraw
 * stretches the background over the whole canvas and draws each marker on top, in list order.
 * Every constructor runs initResources, so the background and paint exist before any other call.
 */
package com.torsazo.companion.watchface.timezone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mms.TimeZoneMarker;

public class TimeZoneFace extends View {

  /**
   * Rebuilt on each non-empty setTimeZones call; its order is the draw order.
   */
  private List<TimeZoneMarker> zoneMarkers = new ArrayList<TimeZoneMarker>();
  private Drawable background;
  /**
   * One Paint, set up once and handed to every marker, draws anti-aliased, centered text in a
   * fixed color and an asset font.
   */
  private Paint paint;

  public TimeZoneFace(Context context) {
    super(context);
    initResources();
  }

  public TimeZoneFace(Context context, AttributeSet attrs) {
    super(context, attrs);
    initResources();
  }

  public TimeZoneFace(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initResources();
  }

  private void initResources() {
    background = getContext().getResources().getDrawable(R.drawable.timezone_background);
    paint = new Paint();
    paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
        "fonts/mixolydiantitlinglt.ttf"));
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.parseColor("#cd0e0e"));
  }

  public void setTimeZones(List<TimeZoneData> timeZones) {
    // A null or empty list returns before clearing, so the markers from the previous call stay on
    // screen.
    if (timeZones == null || timeZones.size() <= 0) {
      return;
    }
    zoneMarkers.clear();
    Context context = getContext();
    // The sort reorders the caller's list in place, putting the isCurrent entry first. With three
    // zones the first marker sits on the left and the others are stacked on the right. With one
    // entry only the left marker is made.
    if (timeZones.size() > 2) {
      Collections.sort(timeZones);
      zoneMarkers.add(new TimeZoneMarker(context, 88, 154, timeZones
          .get(0), paint));
      zoneMarkers.add(new TimeZoneMarker(context, 236, 100, timeZones
          .get(1), paint));
      zoneMarkers.add(new TimeZoneMarker(context, 236, 208, timeZones
          .get(2), paint));
    } else {
      zoneMarkers.add(new TimeZoneMarker(context, 88, 154, timeZones
          .get(0), paint));
      if (timeZones.size() > 1) {
        zoneMarkers.add(new TimeZoneMarker(context, 236, 154, timeZones
            .get(1), paint));
      }
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // background
    background.setBounds(0, 0, width, height);
    background.draw(canvas);
    // time zone markers
    for (TimeZoneMarker marker : zoneMarkers) {
      marker.draw(canvas);
    }
  }
}
