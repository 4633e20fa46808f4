package companion.misc;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The drawing surface of a map: route segments, markers, a mask, the visible bounds and a
 * snapshot of what it shows.
 */
public interface MapSnapshotter {
  interface SnapshotCallback {
    void onSnapshot(Bitmap snapshot);
  }

  void clearOverlays();

  void drawMask(int color);

  /**
   * Draws the points as one line; colors holds one color per point of the route (the first ones
   * are used), width is the line width in px and dashLength the dash length in px when dashed.
   */
  void drawSegments(List<MapPoint> points, List<Integer> colors, int width, int dashLength,
      boolean dashed);

  void addMarker(MapMarker marker);

  /**
   * South, north, west, east in degrees.
   */
  void setBounds(double[] bounds);

  void setInteractive(boolean interactive);

  void takeSnapshot(SnapshotCallback callback);
}
