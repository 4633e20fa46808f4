package com.torsazo.fitness.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import companion.misc.LocationPoint;

/**
 * Draws a sport route as a line fitted into the view (north up), without map tiles; a pause
 * (a point marked isBreak) starts a new line.
 */
public class SportMapView extends View {
  private final List<LocationPoint> points = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  public SportMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    paint.setColor(Color.WHITE);
  }

  public void setLocationData(List<LocationPoint> data) {
    points.clear();
    if (data != null) {
      points.addAll(data);
    }
    invalidate();
  }

  /**
   * The route as a path in this view's pixels; empty with fewer than two points.
   */
  Path buildPath(int width, int height) {
    path.reset();
    if (points.size() < 2) {
      return path;
    }
    double south = points.get(0).latitude, north = south;
    double west = points.get(0).longitude, east = west;
    for (LocationPoint p : points) {
      south = Math.min(south, p.latitude);
      north = Math.max(north, p.latitude);
      west = Math.min(west, p.longitude);
      east = Math.max(east, p.longitude);
    }
    float pad = paint.getStrokeWidth() * 2;
    double scale = Math.min((width - 2 * pad) / Math.max(east - west, 1e-9),
        (height - 2 * pad) / Math.max(north - south, 1e-9));
    float offsetX = (float) (width - (east - west) * scale) / 2;
    float offsetY = (float) (height - (north - south) * scale) / 2;
    boolean first = true;
    for (LocationPoint p : points) {
      float x = offsetX + (float) ((p.longitude - west) * scale);
      float y = offsetY + (float) ((north - p.latitude) * scale);
      if (first || p.isBreak) {
        path.moveTo(x, y);
        first = false;
      } else {
        path.lineTo(x, y);
      }
    }
    return path;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawPath(buildPath(getWidth(), getHeight()), paint);
  }
}
