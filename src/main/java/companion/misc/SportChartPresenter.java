/*
 * Turns a list of location samples into a speed-coloured route, point markers and map bounds, and
 * draws them on a MapSnapshotter that the MapController delivers through onViewReady. setPoints
 * recomputes the per-point colours, markers and bounds in updateChart and redraws at once if a
 * view is already held; otherwise drawing waits for onViewReady. Speed colours come from threshold
 * arrays chosen by sport type in the constructor. onStart, onStop and onDestroy pass lifecycle
 * calls on to the controller.
 */
package companion.misc;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SportChartPresenter implements MapController.Callback {

    private Context context;
    private MapController controller;

    /**
     * Ascending speed limits for the sport type; each one keys a colour in speedColorMap.
     */
    private int[] speedThresholds;
    private int[] speedColors;
    private int whiteColor;
    private int blackColor;
    private int labelColor;
    private int maskColor;

    private int spaceSmall;
    private int spaceTiny;
    private int labelPadding;
    private int intervalOffset;

    private List<LocationPoint> points = new ArrayList<>();

    private MapSnapshotter view;

    private boolean showMask;

    /**
     * One colour per entry of points, in the same order, filled by updateChart.
     */
    private final List<Integer> xValues = new ArrayList<>();
    /**
     * Bounding box as bottom, top, left, right; all zero until updateChart runs on a non-empty
     * list.
     */
    private final double[] bounds = new double[]{0, 0, 0, 0};
    private final List<MapMarker> markers = new ArrayList<>();
    private HashMap<Integer, Integer> speedColorMap;

    private SportType sportType;

    /**
     * Registers itself as the controller's callback; thresholds and colours must both be loaded
     * before buildSpeedColorMap reads them.
     */
    public SportChartPresenter(Context context, MapController controller, SportType sportType) {
        this.context = context;
        this.controller = controller;
        this.sportType = sportType;
        controller.setCallback(this);

        initSpeedThresholds();
        initColors();
        buildSpeedColorMap();
    }

    private void initColors() {
        speedColors = new int[4];
        Resources resources = context.getResources();
        speedColors[0] = resources.getColor(R.color.health_sport_velocity_minimum);
        speedColors[1] = resources.getColor(R.color.health_sport_velocity_third);
        speedColors[2] = resources.getColor(R.color.health_sport_velocity_second);
        speedColors[3] = resources.getColor(R.color.health_sport_velocity_maximum);

        whiteColor = resources.getColor(android.R.color.white);
        blackColor = resources.getColor(android.R.color.black);
        maskColor = resources.getColor(R.color.health_sport_share_mask_black_middle);

        labelColor = resources.getColor(android.R.color.white);

        spaceSmall = resources.getDimensionPixelSize(R.dimen.health_common_space_small);
        spaceTiny = resources.getDimensionPixelSize(R.dimen.health_common_space_tiny);
        labelPadding = resources.getDimensionPixelSize(R.dimen.health_common_space_small);

        intervalOffset = resources.getDimensionPixelOffset(R.dimen.health_sport_detail_training_internal_interval);
    }

    /**
     * Only the two running types, walking and cycling get thresholds; for any other type
     * speedThresholds stays null, which buildSpeedColorMap then dereferences.
     */
    private void initSpeedThresholds() {
        if (sportType == SportType.IndoorRunning || sportType == SportType.OutdoorRunning) {
            speedThresholds = context.getResources().getIntArray(R.array.speed_running);
        } else if (sportType == SportType.OutdoorWalk) {
            speedThresholds = context.getResources().getIntArray(R.array.speed_walk);
        } else if (sportType == SportType.OutdoorBike) {
            speedThresholds = context.getResources().getIntArray(R.array.speed_bike);
        }
    }

    /**
     * Key 0 maps to the lowest colour and threshold i to speedColors[i + 1], so at most three
     * thresholds fit the four colours; equal thresholds share one key and the later colour wins.
     */
    public void buildSpeedColorMap() {
        speedColorMap = new HashMap<>();
        int maxIndex = speedThresholds.length;
        speedColorMap.put(0, speedColors[0]);
        for (int i = 0; i < maxIndex; i++) {
            speedColorMap.put(speedThresholds[i], speedColors[i + 1]);
        }
    }

    public MapSnapshotter getView() {
        return view;
    }

    /**
     * Returns the colour keyed by the largest threshold not above the speed, or key 0 when the
     * speed is below the first threshold. Example: thresholds {5,10,15} give speedColors[0] for 3,
     * speedColors[1] for 7 and speedColors[3] for 20.
     */
    public int colorForSpeed(double speed) {
        int maxIndex = speedThresholds.length;

        // speeds below the first threshold use the color stored under key 0
        int lowerThreshold = 0;
        int fromIndex;
        for (fromIndex = 0; fromIndex < maxIndex; fromIndex++) {
            if (speed < speedThresholds[fromIndex]) {
                if (fromIndex != 0) {
                    lowerThreshold = speedThresholds[fromIndex - 1];
                }
                break;
            }
        }

        // When the loop finds no larger threshold, the speed is at or above the last one.
        int threshold = fromIndex == maxIndex ? speedThresholds[maxIndex - 1] : lowerThreshold;
        return speedColorMap.get(threshold);
    }

    /**
     * The list is held by reference; an empty list leaves the previous colours, markers and bounds
     * in place.
     */
    public void setPoints(List<LocationPoint> points) {
        this.points = points;
        updateChart();
    }

    private void updateChart() {
        if (points.size() == 0) {
            return;
        }

        // Seeding the box with the first point means every later point can only widen it.
        double top = points.get(0).latitude;
        double bottom = points.get(0).latitude;
        double left = points.get(0).longitude;
        double right = points.get(0).longitude;

        xValues.clear();
        markers.clear();
        for (LocationPoint point : points) {
            xValues.add(colorForSpeed(point.speed));

            double latitude = point.latitude;
            double longitude = point.longitude;
            // else-if is enough because left never exceeds right, so one coordinate cannot lie
            // beyond both edges.
            if (longitude > right) {
                right = longitude;
            } else if (longitude < left) {
                left = longitude;
            }
            if (latitude > top) {
                top = latitude;
            } else if (latitude < bottom) {
                bottom = latitude;
            }

            // Only points with a positive label get a marker.
            if (point.label > 0) {
                MapMarker marker = buildMarker(point);
                if (marker != null) {
                    markers.add(marker);
                }
            }
        }
        bounds[0] = bottom;
        bounds[1] = top;
        bounds[2] = left;
        bounds[3] = right;

        onChartUpdated();

        // Without a view the computed data waits until onViewReady draws it.
        if (view != null) {
            drawChart(view);
        }
    }

    private void onChartUpdated() {

    }

    private MapMarker buildMarker(LocationPoint point) {
        if (point == null) {
            return null;
        }

        // The label is floored to a whole number for the marker text.
        return new MapMarker.Builder()
                .setStrokeWidth(spaceTiny)
                .setRadius(spaceSmall)
                .setStrokeColor(blackColor)
                .setFillColor(whiteColor)
                .setLatitude(point.latitude)
                .setLongitude(point.longitude)
                .setTextColor(labelColor)
                .setText(String.valueOf((int) Math.floor(point.label)))
                .setTextPadding(labelPadding)
                .build();
    }

    public void onStart() {
        controller.start();
    }

    public void onStop() {
        controller.stop();
    }

    /**
     * Disables interaction on the held view and drops it before releasing and recycling the
     * controller.
     */
    public void onDestroy() {
        if (view != null) {
            view.setInteractive(false);
        }
        view = null;
        controller.release();
        controller.recycle();
    }

    @Override
    public void onViewReady(@NonNull MapSnapshotter view) {
        this.view = view;
        drawChart(view);
    }

    private void drawChart(@NonNull MapSnapshotter view) {
        // Overlays are cleared only on this path, before the mask is painted.
        if (showMask) {
            view.clearOverlays();
            view.drawMask(maskColor);
        }

        // Points are split at each isBreak point: a collected run of two or more points is drawn
        // with false as the last argument, the gap from the previous point to the break point is
        // drawn as its own two-point segment with true, and the break point then starts the next
        // run.
        if (!xValues.isEmpty()) {
            List<MapPoint> mapLocs = new ArrayList<>();
            LocationPoint prePoint = null;
            for (LocationPoint point : points) {
                if (point.isBreak) {
                    if (mapLocs.size() >= 2) {
                        view.drawSegments(mapLocs, xValues, intervalOffset, 10,
                                false);
                        mapLocs.clear();
                    }
                    if (prePoint != null) {
                        mapLocs.add(new MapPoint(prePoint.latitude, prePoint.longitude, 0d));
                        mapLocs.add(new MapPoint(point.latitude, point.longitude, 0d));
                        view.drawSegments(mapLocs, xValues, intervalOffset, 10,
                                true);
                        mapLocs.clear();
                    }
                }
                mapLocs.add(new MapPoint(point.latitude, point.longitude, 0d));
                prePoint = point;
            }
            // Draws the final run, which holds at least the last point.
            view.drawSegments(mapLocs, xValues, intervalOffset, 10, false);
        }

        for (MapMarker marker : markers) {
            view.addMarker(marker);
        }

        // A zero bottom latitude is read as no bounds yet, so setBounds is skipped.
        if (bounds[0] != 0) {
            view.setBounds(bounds);
        }
    }

    /**
     * Takes effect on the next drawChart.
     */
    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
    }
}
