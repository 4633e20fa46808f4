package companion.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK behind SportHost.createMapController (no map SDK is served): a plain
 * View put into the container that draws the route segments and markers projected into its
 * bounds (no map tiles); takeSnapshot hands back that drawing as a Bitmap.
 */
public class MapViewStandIn extends View implements MapController, MapSnapshotter {
  private static class Segment {
    final List<MapPoint> points;
    final int color;
    final int width;
    final int dashLength;
    final boolean dashed;

    Segment(List<MapPoint> points, int color, int width, int dashLength, boolean dashed) {
      this.points = points;
      this.color = color;
      this.width = width;
      this.dashLength = dashLength;
      this.dashed = dashed;
    }
  }

  private final ViewGroup container;
  private final List<Segment> segments = new ArrayList<>();
  private final List<MapMarker> markers = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Callback callback;
  private double[] bounds;
  private Integer maskColor;
  private boolean released;

  public MapViewStandIn(ViewGroup container) {
    super(container.getContext());
    this.container = container;
    container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void setCallback(Callback callback) {
    this.callback = callback;
    post(new Runnable() {
      @Override
      public void run() {
        if (!released && MapViewStandIn.this.callback != null) {
          MapViewStandIn.this.callback.onViewReady(MapViewStandIn.this);
        }
      }
    });
  }

  @Override
  public void start() {
    setVisibility(VISIBLE);
  }

  @Override
  public void stop() {
    setVisibility(INVISIBLE);
  }

  @Override
  public void release() {
    released = true;
    callback = null;
    clearOverlays();
  }

  @Override
  public void recycle() {
    container.removeView(this);
  }

  @Override
  public void clearOverlays() {
    segments.clear();
    markers.clear();
    maskColor = null;
    invalidate();
  }

  @Override
  public void drawMask(int color) {
    maskColor = color;
    invalidate();
  }

  @Override
  public void drawSegments(List<MapPoint> points, List<Integer> colors, int width, int dashLength,
      boolean dashed) {
    int color = colors.isEmpty() ? 0xff000000 : colors.get(Math.min(segments.size(), colors.size() - 1));
    segments.add(new Segment(new ArrayList<>(points), color, width, dashLength, dashed));
    invalidate();
  }

  @Override
  public void addMarker(MapMarker marker) {
    markers.add(marker);
    invalidate();
  }

  @Override
  public void setBounds(double[] bounds) {
    this.bounds = bounds.clone();
    invalidate();
  }

  @Override
  public void setInteractive(boolean interactive) {
    setClickable(interactive);
  }

  @Override
  public void takeSnapshot(SnapshotCallback callback) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    draw(new Canvas(bitmap));
    callback.onSnapshot(bitmap);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (maskColor != null) {
      canvas.drawColor(maskColor);
    }
    double[] b = bounds != null ? bounds : routeBounds();
    if (b == null) {
      return;
    }
    paint.setStyle(Paint.Style.STROKE);
    for (Segment segment : segments) {
      paint.setColor(segment.color);
      paint.setStrokeWidth(segment.width);
      paint.setPathEffect(segment.dashed
          ? new DashPathEffect(new float[]{segment.dashLength, segment.dashLength}, 0) : null);
      for (int i = 1; i < segment.points.size(); i++) {
        MapPoint from = segment.points.get(i - 1);
        MapPoint to = segment.points.get(i);
        canvas.drawLine(x(b, from.longitude), y(b, from.latitude), x(b, to.longitude),
            y(b, to.latitude), paint);
      }
    }
    paint.setPathEffect(null);
    for (MapMarker marker : markers) {
      float cx = x(b, marker.longitude);
      float cy = y(b, marker.latitude);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(marker.fillColor);
      canvas.drawCircle(cx, cy, marker.radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(marker.strokeColor);
      paint.setStrokeWidth(marker.strokeWidth);
      canvas.drawCircle(cx, cy, marker.radius, paint);
      if (marker.text != null) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(marker.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(marker.text, cx, cy + paint.getTextSize() / 3, paint);
      }
    }
  }

  /**
   * South, north, west, east of all drawn points, or null when nothing is drawn.
   */
  private double[] routeBounds() {
    double[] b = null;
    for (Segment segment : segments) {
      for (MapPoint p : segment.points) {
        if (b == null) {
          b = new double[]{p.latitude, p.latitude, p.longitude, p.longitude};
        }
        b[0] = Math.min(b[0], p.latitude);
        b[1] = Math.max(b[1], p.latitude);
        b[2] = Math.min(b[2], p.longitude);
        b[3] = Math.max(b[3], p.longitude);
      }
    }
    return b;
  }

  private float x(double[] b, double longitude) {
    int pad = getWidth() / 10;
    double span = b[3] - b[2];
    double f = span == 0 ? 0.5 : (longitude - b[2]) / span;
    return (float) (pad + f * (getWidth() - 2 * pad));
  }

  private float y(double[] b, double latitude) {
    int pad = getHeight() / 10;
    double span = b[1] - b[0];
    double f = span == 0 ? 0.5 : (b[1] - latitude) / span;
    return (float) (pad + f * (getHeight() - 2 * pad));
  }
}
