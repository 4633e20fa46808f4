/*
 * Shows the details of one recorded workout and lets the user share or delete it. createLoader
 * reads the workout id and type from the arguments and builds the presenter. onDataLoaded then
 * binds one listener per presenter observable, and each listener fills its own chart section. The
 * listeners share state: the summary listener sets durationMinutes, distanceMeters and
 * avgPaceSeconds, which the chart, pace and path listeners read, and several listeners write into
 * and read from the same SportStats. onCreateView finds the views and hides the sections that
 * don't apply to the sport type. Clicks open info dialogs, the share screen or a delete
 * confirmation.
 */
package companion.misc;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.health.companion.HealthSportSharesActivity;
import com.torsazo.health.companion.sport.view.HeartRateView;
import com.torsazo.health.companion.sport.view.PaceView;
import com.torsazo.health.companion.sport.view.PercentView;
import com.torsazo.health.companion.sport.view.SpeedView;
import com.torsazo.health.companion.sport.view.StrideView;
import com.torsazo.health.companion.sport.view.TrainingView;
import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动详情页面.
 */
public class SportDetailFragment extends BaseFragment2 implements View.OnClickListener, DataView<SportDetailPresenter> {

  /**
   * Read from the "sportId" argument; it is passed to the presenter and forwarded unchanged to the
   * share screen.
   */
  private String sportId;
  /**
   * Read from the "type" argument; it picks the visible sections and background, decides whether a
   * path renderer exists, and sets the tracking category on delete.
   */
  private SportType sportType;

  /**
   * Read once in createLoader; every formatter call and the presenter use this same flag, so
   * values and units always agree.
   */
  private boolean imperialUnits;
  /**
   * Set by the summary listener and read by the path listener; it stays 0 if path data arrives
   * before the summary.
   */
  private int distanceMeters;
  /**
   * Maximum heart rate taken from the age-based SportSummary in createLoader; it is the reference
   * for the heart-rate zones and the diagram.
   */
  private int heartRateBase;
  /**
   * Workout time in seconds divided by recorded distance, set only by the summary listener when
   * distance is positive; the pace average text shows this value, not a figure from the pace
   * samples.
   */
  private float avgPaceSeconds;

  // 记录sportDetail的统计结果
  private int durationMinutes;
  /**
   * A single accumulator shared by all the listeners: each HeartRateStats call fills some fields,
   * and the listener then reads only those. It is never reset, so fields keep their last values
   * when a later list is empty.
   */
  private SportStats stats = new SportStats();

  /**
   * Null until onDataLoaded runs; the delete dialog's submit handler uses it.
   */
  private SportDetailPresenter presenter;

  // Title
  private ImageView backgroundImage;
  private TextView typeTitle;
  private TextView durationTitle;
  private ImageButton shareButton;
  /**
   * Built on first use and then reused; onDestroy dismisses it and clears it only when it is
   * showing.
   */
  private ConfirmDialog deleteDialog;

  // Summary
  private RelativeLayout dataSummary;
  private TextView distance;
  private TextView distanceUnit;
  private TextView duration;
  private TextView calorie;
  private TextView heartRate;
  private TextView speed;
  private TextView speedUnit;
  private TextView target;
  private TextView targetUnit;
  private PercentView percentView;

  private RelativeLayout heartRateSummary;
  // Heart rate chart
  private HeartRateView heartRateDiagram;
  private TextView heartRateAverage;
  private TextView heartRateLossWeight;
  private TextView heartRateImprove;

  private RelativeLayout speedSummary;
  // Mean speed chart
  private SpeedView speedDiagram;
  private TextView speedAverage;
  private TextView speedMax;

  private RelativeLayout paceSummary;
  private PaceView paceDiagram;
  private TextView paceAverage;
  private TextView paceMax;

  private RelativeLayout strideSummary;
  // Stride chart
  private StrideView strideDiagram;
  private TextView strideAverage;

  private RelativeLayout strideFreqSummary;
  private StrideView strideFreqDiagram;
  private TextView strideFreqAverage;

  private RelativeLayout pathSummary;
  // Map renderer
  private MapController mapController;
  /**
   * Exists only for sport types that SportDetailBinder.isValidSportType accepts, so every use
   * checks it for null.
   */
  private SportChartPresenter pathRenderer;
  private ImageView pathNoImage;
  private TextView pathNoContent;
  private TextView pathDistance;
  private View pathSpeedView;
  private TextView pathAvgSpeed;
  private ViewGroup mapContainer;

  private RelativeLayout trainingSummary;
  // Training chart
  private TrainingView trainingDiagram;
  private TextView trainingComplete;

  /**
   * A new dialog is built on each info click; this field holds the latest one so that close and
   * onDestroy can dismiss it.
   */
  private Dialog infoDialog;

  private ImageView heartRateInfo;
  private ImageView paceInfo;
  private ImageView pathInfo;

  /**
   * Holds every binding made in onDataLoaded so that all of them can be dropped together before
   * rebinding.
   */
  private SubscriptionManager subscriptions = new SubscriptionManager();

  @NonNull
  @Override
  protected BasePresenter createLoader() {
    // Resources are set up before anything else, ahead of any listener or view that might draw a
    // no-data state.
    NoDataRenderer.initResources(getContext());

    // Requires the arguments bundle to be present; getArguments() returning null would throw here.
    sportId = getArguments().getString("sportId");
    sportType = (SportType) getArguments().getSerializable("type");

    imperialUnits = UnitsUtility.isImperial(getActivity());

     // Only maxHeartRate is kept from this summary; the whole summary object is handed on to the
     // presenter.
     SportSummary summary = SportSummary.create(
         "",
         "",
         "",
         SportSummary.ageOf(HostRegistry.getHost().getBodyInfo(getContext())));
    heartRateBase = summary.maxHeartRate;
     // This local shadows the field; the field is assigned only when onDataLoaded receives the
     // presenter back.
     SportDetailPresenter presenter = new SportDetailPresenter(sportId);
     presenter.setImperialUnits(imperialUnits);
     presenter.setSummary(summary);
     return presenter;
  }

  @NonNull
  @Override
  protected DataView getCallbacks() {
    // Returning this makes the loader deliver its presenter to onDataLoaded.
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onDataLoaded(SportDetailPresenter presenter) {
    this.presenter = presenter;
    // Earlier bindings are dropped first so that a repeated load doesn't stack duplicate
    // listeners. With a null presenter the fragment ends up with no bindings at all.
    subscriptions.clear();
    if (presenter == null) {
      return;
    }
    subscriptions.add(Bind.bind(presenter.getHeartRateData(), new ChangeListener<List<HeartRateSample>>() {
      @Override
      public void update(DataObservable<List<HeartRateSample>> observable, List<HeartRateSample> value) {
        onHeartRateLoaded(observable, value);
      }

      public void onHeartRateLoaded(DataObservable<List<HeartRateSample>> observable, List<HeartRateSample> samples) {
        boolean isEmpty = SportDetailBinder.isEmptyList(samples);
        // A fresh list is built so the diagram always gets a non-null list, empty when there are
        // no samples. splitIntoZones' result replaces it and also fills stats. heartRateBase is
        // the maxHeartRate computed in createLoader.
        List<HeartRateSample> allSamples = new ArrayList<>();
        if (!isEmpty) {
          allSamples.addAll(samples);
          allSamples = HeartRateStats.splitIntoZones(allSamples, heartRateBase, stats);
        }

        // The zone indices and peak come from stats, as filled by splitIntoZones. durationMinutes
        // is the value the summary listener stored, or 0 if the summary has not arrived yet.
        heartRateDiagram.setData(allSamples,
                heartRateBase, stats.aerobicIndices, stats.fatBurnIndices, stats.heartRatePeakIndex,
                stats.maxHeartRate, durationMinutes);

        // Show result to UI
        heartRateImprove.setText(isEmpty ?
                getString(R.string.health_sport_detail_heartrate_improve_time_invalid) :
                getString(R.string.health_sport_detail_heartrate_improve_time, stats.aerobicMinutes));
        // Like the line above, each of these texts falls back to its "invalid" string when there
        // were no samples, so stale stats are never shown as numbers.
        heartRateLossWeight.setText(isEmpty ?
            getString(R.string.health_sport_detail_heartrate_lossWeight_time_invalid) :
            getString(R.string.health_sport_detail_heartrate_lossWeight_time, stats.fatBurnMinutes));
        heartRateAverage.setText(isEmpty ?
           getString(R.string.health_sport_detail_heartrate_average_invalid) :
           getString(R.string.health_sport_detail_heartrate_average, stats.averageHeartRate));
      }
    }));

    subscriptions.add(Bind.bind(presenter.getSummaryData(), new ChangeListener<SportRecord>() {
      @Override
      public void update(DataObservable<SportRecord> observable, SportRecord value) {
        onSummaryLoaded(observable, value);
      }

      public void onSummaryLoaded(DataObservable<SportRecord> observable, SportRecord sportRecord) {
        // Math.ceil turns a partial minute into a whole one, for example 1.5 becomes 2. The result
        // then goes through SportDetailBinder.ceilDivideByThree, and the value that comes out is
        // the time length every chart's setData receives.
        durationMinutes = SportDetailBinder.ceilDivideByThree(
            (int) Math.ceil(UnitsUtility.Time.ms2min(sportRecord.durationMs)));
        SportDetailBinder.bindSportHeader(getContext(),
            typeTitle,
            durationTitle,
            sportType,
            sportRecord);

        // Overall report show
        distance.setText(SportFormatter.formatValue(
                SportDataType.Distance, sportRecord.distance, imperialUnits));
        distanceUnit.setText(SportFormatter.formatUnit(
                getResources(), imperialUnits, SportDataType.Distance));

        // Kept so that the path section can show the distance without a record of its own.
        distanceMeters = sportRecord.distance;
        duration.setText(SportFormatter.formatDuration(sportRecord.durationMs, false));
        calorie.setText(SportFormatter.formatValue(
                SportDataType.Calorie, sportRecord.calorie, imperialUnits));
        heartRate.setText(SportFormatter.formatValue(
                SportDataType.HeartRate, sportRecord.heartRate, imperialUnits));

        // The positive-distance guard avoids dividing by zero; otherwise the previous value is
        // kept. For example, 1,800,000 ms over 5000 gives 1800 / 5000 = 0.36.
        if (sportRecord.distance > 0) {
          avgPaceSeconds = sportRecord.durationMs / 1000.0f / sportRecord.distance;
        }
        // For example, 5000 over 1,800,000 ms is 5000 / 1800 ≈ 2.78, which is formatted as a Speed
        // value for the chosen unit system.
        float speedMPS = sportRecord.distance / (sportRecord.durationMs / 1000.0f);
        speed.setText(SportFormatter.formatValue(
                SportDataType.Speed, speedMPS, imperialUnits));
        speedUnit.setText(SportFormatter.formatUnit(
                getResources(), imperialUnits, SportDataType.Speed));

        showTargetSummary(sportRecord);
        // The int cast truncates the completion value, so 87.9 shows as 87.
        percentView.setProgress((int) sportRecord.getCompletionPercent(), sportType);
      }
    }));

    subscriptions.add(Bind.bind(presenter.getStrideData(), new ChangeListener<List<StrideSample>>() {
      @Override
      public void update(DataObservable<List<StrideSample>> observable, List<StrideSample> value) {
        onStrideLoaded(observable, value);
      }

      public void onStrideLoaded(DataObservable<List<StrideSample>> observable, List<StrideSample> strides) {
        boolean isEmpty = SportDetailBinder.isEmptyList(strides);
        // The average is filled even for an empty list; the text below then shows the "invalid"
        // string instead of the number.
        HeartRateStats.fillAverage(strides, stats);

        String stepUnit = StepLengthUnits.getStepLengthLabel(getContext(), imperialUnits);
        strideAverage.setText(isEmpty ?
                getString(R.string.health_sport_detail_stride_average_invalid, stepUnit) :
                getString(R.string.health_sport_detail_stride_average,
                        stats.averageStride, stepUnit));
        // Both stride sections use StrideView, and only this boolean differs between the two
        // setData calls.
        strideDiagram.setData(strides, true, durationMinutes);
      }
    }));

    subscriptions.add(Bind.bind(presenter.getStrideFreqData(), new ChangeListener<List<StrideFreqSample>>() {
      @Override
      public void update(DataObservable<List<StrideFreqSample>> observable, List<StrideFreqSample> value) {
        onStrideFreqLoaded(observable, value);
      }

      public void onStrideFreqLoaded(DataObservable<List<StrideFreqSample>> observable, List<StrideFreqSample> strideFreqs) {
        boolean isEmpty = SportDetailBinder.isEmptyList(strideFreqs);
        // Uses the rounded-average variant and fills averageStrideFreq for the text below.
        HeartRateStats.fillRoundedAverage(strideFreqs, stats);

        strideFreqAverage.setText(isEmpty ?
                getString(R.string.health_sport_detail_stridefre_average_invalid) :
                getString(R.string.health_sport_detail_stridefre_average, stats.averageStrideFreq));

        strideFreqDiagram.setData(strideFreqs, false, durationMinutes);
      }
    }));

    subscriptions.add(Bind.bind(presenter.getTrainingData(), new ChangeListener<List<UiTrain>>() {
      @Override
      public void update(DataObservable<List<UiTrain>> observable, List<UiTrain> value) {
        onTrainingLoaded(observable, value);
      }

      public void onTrainingLoaded(DataObservable<List<UiTrain>> observable, List<UiTrain> trainingPoints) {
        boolean isEmpty = SportDetailBinder.isEmptyList(trainingPoints);
        // completeCount is ceil(count / 2): 5 points give 3 and 4 points give 2. The same number
        // goes into both placeholders of the string.
        int completeCount = 0;
        if (!isEmpty) {
          int count = trainingPoints.size();
          completeCount = (
              (count % 2) == 0
              ? count / 2
              : count / 2 + 1
          );
        }

        trainingComplete.setText(isEmpty ?
            getString(R.string.health_sport_detail_training_complete_invalid) :
            getString(R.string.health_sport_detail_training_complete,
                completeCount, completeCount));
        trainingDiagram.setData(trainingPoints, durationMinutes);
      }
    }));

    subscriptions.add(Bind.bind(presenter.getPaceData(), new ChangeListener<List<PacePoint>>() {
      @Override
      public void update(DataObservable<List<PacePoint>> observable, List<PacePoint> value) {
        onPaceLoaded(observable, value);
      }

      public void onPaceLoaded(DataObservable<List<PacePoint>> observable, List<PacePoint> paces) {
        boolean isEmpty = SportDetailBinder.isEmptyList(paces);
        // Fills minPace and maxPace. The diagram uses minPace, and maxPace is formatted below.
        HeartRateStats.fillMinMaxAverage(paces, stats);

        paceDiagram.setPaceData(paces, stats.minPace, durationMinutes);
        String paceUnit = SportFormatter.formatUnit(
            getResources(), imperialUnits, SportDataType.Pace);
        // maxPace is read as fractional minutes and converted to whole seconds, with the cast
        // dropping any fraction. For example, 5.5 becomes 330, which shows as 5 and 30.
        int maxPace = (int) (stats.maxPace * 60);
        paceMax.setText(isEmpty ?
            getString(R.string.health_sport_detail_pace_max_invalid, paceUnit) :
            getString(R.string.health_sport_detail_pace_max,
                maxPace / 60, maxPace % 60, paceUnit));
        paceAverage.setText(isEmpty ?
            getString(R.string.health_sport_detail_pace_average_invalid, paceUnit) :
            getString(R.string.health_sport_detail_pace_average,
                SportFormatter.formatValue(SportDataType.Pace, avgPaceSeconds, imperialUnits),
                paceUnit));
      }
    }));

    subscriptions.add(Bind.bind(presenter.getSpeedData(), new ChangeListener<List<SpeedSample>>() {
      @Override
      public void update(DataObservable<List<SpeedSample>> observable, List<SpeedSample> value) {
        onSpeedLoaded(observable, value);
      }

      public void onSpeedLoaded(DataObservable<List<SpeedSample>> observable, List<SpeedSample> speedPoints) {
        boolean isEmpty = SportDetailBinder.isEmptyList(speedPoints);
        // Fills the peak and average speed. The values below are rounded to whole numbers.
        HeartRateStats.fillPeak(speedPoints, stats);

        // The peak index and value let the diagram mark the highest sample.
        speedDiagram.setData(speedPoints, stats.peakIndex, stats.peakSpeed, durationMinutes);
        String speedUnit = SportFormatter.formatUnit(
            getResources(), imperialUnits, SportDataType.Speed);
        speedMax.setText(isEmpty ?
            getString(R.string.health_sport_detail_speed_max_invalid, speedUnit) :
            getString(R.string.health_sport_detail_speed_max,
                Math.round(stats.peakSpeed), speedUnit));
        speedAverage.setText(isEmpty ?
            getString(R.string.health_sport_detail_speed_average_invalid, speedUnit) :
            getString(R.string.health_sport_detail_speed_average,
                Math.round(stats.averageSpeed), speedUnit));
        // The path section's average speed comes from this listener, not from the path data.
        pathAvgSpeed.setText(isEmpty ?
            getString(R.string.health_sport_detail_speed_average_invalid, speedUnit) :
            getString(R.string.health_sport_path_avg_speed_text,
                Math.round(stats.averageSpeed), speedUnit));
      }
    }));

    subscriptions.add(Bind.bind(presenter.getPathData(), new ChangeListener<List<LocationPoint>>() {
      @Override
      public void update(DataObservable<List<LocationPoint>> observable, List<LocationPoint> value) {
        onPathLoaded(observable, value);
      }

      public void onPathLoaded(DataObservable<List<LocationPoint>> observable, List<LocationPoint> LPoints) {
        // canPlayPath is true when there are fewer than two points, and that branch shows the
        // placeholder. No empty-list helper is used here, so the list must be non-null.
        boolean canPlayPath = !(LPoints.size() >= 2);
        if (canPlayPath) {
          pathDistance.setText(getString(R.string.health_sport_detail_path_distance_invalid,
                  SportFormatter.formatValue(SportDataType.Distance, distanceMeters, imperialUnits),
                  SportFormatter.formatUnit(
                          getResources(), imperialUnits, SportDataType.Distance)));
          // Placeholder state: a rounded default map image and a no-content text, with the map and
          // the speed row hidden.
          pathNoImage.setVisibility(View.VISIBLE);
          pathNoImage.setImageDrawable(createDefaultMapImage());
          pathNoContent.setVisibility(View.VISIBLE);
          mapContainer.setVisibility(View.GONE);
          pathSpeedView.setVisibility(View.GONE);
        } else {
          pathSpeedView.setVisibility(View.VISIBLE);
          pathDistance.setText(getString(R.string.health_sport_detail_path_distance,
                  SportFormatter.formatValue(SportDataType.Distance, distanceMeters, imperialUnits),
                  SportFormatter.formatUnit(
                          getResources(), imperialUnits, SportDataType.Distance)));
          // A missing renderer, for a sport type that isValidSportType rejects, leaves only the
          // distance text updated.
          if (pathRenderer != null) {
            pathRenderer.setPoints(LPoints);
          }
        }
      }
    }));

    subscriptions.add(Bind.bind(presenter.getDeleteResult(), new ChangeListener<Boolean>() {
      @Override
      public void update(DataObservable<Boolean> observable, Boolean value) {
        onDeleteResult(observable, value);
      }

      public void onDeleteResult(DataObservable<Boolean> observable, Boolean booleanValue) {
        // Unboxing requires a non-null result. On false nothing happens and the screen stays open.
        if (booleanValue) {
          getActivity().finish();

          Toast.makeText(
              getActivity(),
              R.string.health_sport_detail_delete_success,
              Toast.LENGTH_SHORT).show();
        }
      }
    }));

  }

  /**
   * Decodes the bundled default map bitmap and rounds its corners by the small-space dimension,
   * giving the placeholder shown when a path can't be drawn.
   */
  private RoundedBitmapDrawable createDefaultMapImage() {
    Resources resources = getResources();
    float space = resources.getDimensionPixelSize(R.dimen.health_common_space_small);

    Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.map_gps_default);
    RoundedBitmapDrawable roundDrawable =
        RoundedBitmapDrawableFactory.create(resources, bitmap);
    roundDrawable.setCornerRadius(space);
    roundDrawable.setAntiAlias(true);
    return roundDrawable;
  }

  /**
   * The record's own target type picks both the value formatting and the unit, so the target can
   * be of any data type.
   */
  private void showTargetSummary(SportRecord record) {
    SportDataType dataType = record.targetType;
    target.setText(SportFormatter.formatValue(dataType, record.targetValue, imperialUnits));
    targetUnit.setText(SportFormatter.formatUnit(getResources(), imperialUnits, dataType));
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.health_fragment_sport_detail, container, false);

    // Load views
    backgroundImage = (ImageView) view.findViewById(R.id.background);
    typeTitle = (TextView) view.findViewById(R.id.type_title);
    FontHelper.apply(typeTitle);
    durationTitle = (TextView) view.findViewById(R.id.duration_title);
    FontHelper.apply(durationTitle);
    shareButton = (ImageButton) view.findViewById(R.id.bt_share);
    // All clickable views route to onClick, which tells them apart by id.
    shareButton.setOnClickListener(this);
    view.findViewById(R.id.base_title_bar_back).setOnClickListener(this);
    view.findViewById(R.id.bt_delete).setOnClickListener(this);

    percentView = (PercentView) view.findViewById(R.id.percent);

    // HeartRate Chart
    heartRateInfo = (ImageView) view.findViewById(R.id.heart_rate_info);
    heartRateInfo.setOnClickListener(this);
    heartRateDiagram = (HeartRateView) view.findViewById(R.id.heart_rate_diagram);
    heartRateAverage = (TextView) view.findViewById(R.id.heart_rate_average);
    FontHelper.apply(heartRateAverage);
    heartRateLossWeight = (TextView) view.findViewById(R.id.heart_rate_lossweight);
    FontHelper.apply(heartRateLossWeight);
    heartRateImprove = (TextView) view.findViewById(R.id.heart_rate_improve);
    FontHelper.apply(heartRateImprove);

    // Speed Chart
    speedDiagram = (SpeedView) view.findViewById(R.id.speed_diagram);
    speedAverage = (TextView) view.findViewById(R.id.speed_average);
    FontHelper.apply(speedAverage);
    speedMax = (TextView) view.findViewById(R.id.speed_max);
    FontHelper.apply(speedMax);

    // Pace Chart
    paceInfo = (ImageView) view.findViewById(R.id.pace_info);
    paceInfo.setOnClickListener(this);
    paceDiagram = (PaceView) view.findViewById(R.id.pace_diagram);
    paceAverage = (TextView) view.findViewById(R.id.pace_average);
    FontHelper.apply(paceAverage);
    paceMax = (TextView) view.findViewById(R.id.pace_max);
    FontHelper.apply(paceMax);

    // Stride Chart
    strideDiagram = (StrideView) view.findViewById(R.id.stride_diagram);
    strideAverage = (TextView) view.findViewById(R.id.stride_average);
    FontHelper.apply(strideAverage);

    // StrideFre Chart
    strideFreqDiagram = (StrideView) view.findViewById(R.id.strideFre_diagram);
    strideFreqAverage = (TextView) view.findViewById(R.id.strideFre_average);
    FontHelper.apply(strideFreqAverage);

    // Path Chart
    pathInfo = (ImageView) view.findViewById(R.id.path_info);
    pathInfo.setOnClickListener(this);
    pathNoImage = (ImageView) view.findViewById(R.id.path_no);
    pathNoContent = (TextView) view.findViewById(R.id.path_no_content);
    mapContainer = (ViewGroup) view.findViewById(R.id.map_container);
    // The controller must exist before initPathRenderer, which passes it to the renderer.
    mapController = HostRegistry.getHost().createMapController(mapContainer);
    pathDistance = (TextView) view.findViewById(R.id.path_distance);
    pathSpeedView = view.findViewById(R.id.path_speed_view);
    pathAvgSpeed = (TextView) view.findViewById(R.id.path_avg_speed);
    FontHelper.apply(pathDistance);
    initPathRenderer();

    // Training Chart
    trainingDiagram = (TrainingView) view.findViewById(R.id.training_diagram);


    // Summary layout
    dataSummary = (RelativeLayout) view.findViewById(R.id.data_summary);
    distance = (TextView) view.findViewById(R.id.distance);
    distanceUnit = (TextView) view.findViewById(R.id.distance_unit);
    FontHelper.apply(distance);
    duration = (TextView) view.findViewById(R.id.duration);
    FontHelper.apply(duration);
    calorie = (TextView) view.findViewById(R.id.calorie);
    FontHelper.apply(calorie);
    heartRate = (TextView) view.findViewById(R.id.heart_rate);
    FontHelper.apply(heartRate);
    speed = (TextView) view.findViewById(R.id.speed);
    FontHelper.apply(speed);
    speedUnit = (TextView) view.findViewById(R.id.speed_unit);
    target = (TextView) view.findViewById(R.id.target);
    FontHelper.apply(target);
    targetUnit = (TextView) view.findViewById(R.id.target_unit);
    // Summary
    heartRateSummary = (RelativeLayout) view.findViewById(R.id.heart_rate_summary);
    speedSummary = (RelativeLayout) view.findViewById(R.id.speed_summary);
    paceSummary = (RelativeLayout) view.findViewById(R.id.pace_summary);
    strideSummary = (RelativeLayout) view.findViewById(R.id.stride_summary);
    strideFreqSummary = (RelativeLayout) view.findViewById(R.id.stridefreq_summary);
    pathSummary = (RelativeLayout) view.findViewById(R.id.path_summary);
    trainingSummary = (RelativeLayout) view.findViewById(R.id.training_summary);
    // TrainingChange
    trainingComplete = (TextView) view.findViewById(R.id.training_complete);
    FontHelper.apply(trainingComplete);

    // Depends on sportType, which createLoader reads from the arguments. The switch would throw
    // on a null sportType.
    updateLayoutForSportType();

    return view;
  }

  private void initPathRenderer() {
    if (SportDetailBinder.isValidSportType(sportType)) {
      pathRenderer = new SportChartPresenter(getActivity().getApplicationContext(), mapController, sportType);
    }
  }

  private void updateLayoutForSportType() {
    // The outdoor-run background is the fallback; an unlisted type also keeps every section
    // visible.
    int resId = R.drawable.health_bg_share_outdoor_run;
    // The heart-rate section is never hidden here. Training stays visible only for FreeWorkout,
    // the path only for OutdoorRunning, OutdoorWalk and OutdoorBike, and speed only for
    // OutdoorWalk and OutdoorBike.
    switch (sportType) {
      case OutdoorRunning:
        resId = R.drawable.health_bg_share_outdoor_run;
        speedSummary.setVisibility(View.GONE);
        trainingSummary.setVisibility(View.GONE);
        break;
      case IndoorRunning:
        resId = R.drawable.health_bg_share_treadmill;
        speedSummary.setVisibility(View.GONE);
        pathSummary.setVisibility(View.GONE);
        trainingSummary.setVisibility(View.GONE);
        break;
      case OutdoorWalk:
        resId = R.drawable.health_bg_share_outdoor_walk;
        paceSummary.setVisibility(View.GONE);
        trainingSummary.setVisibility(View.GONE);
        break;
      case OutdoorBike:
        resId = R.drawable.health_bg_share_bicycle;
        paceSummary.setVisibility(View.GONE);
        strideSummary.setVisibility(View.GONE);
        strideFreqSummary.setVisibility(View.GONE);
        trainingSummary.setVisibility(View.GONE);
        break;
      case FreeWorkout:
        resId = R.drawable.health_bg_share_freetrain;
        speedSummary.setVisibility(View.GONE);
        paceSummary.setVisibility(View.GONE);
        strideSummary.setVisibility(View.GONE);
        strideFreqSummary.setVisibility(View.GONE);
        pathSummary.setVisibility(View.GONE);
        break;
      default:
    }
    backgroundImage.setImageResource(resId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the renderer and dismisses any open dialog so that nothing outlives the fragment.
    if (pathRenderer != null) {
      pathRenderer.onDestroy();
    }
    if ((infoDialog != null) && (infoDialog.isShowing())) {
      infoDialog.dismiss();
      infoDialog = null;
    }
    if ((deleteDialog != null) && (deleteDialog.isShowing())) {
      deleteDialog.dismiss();
      deleteDialog = null;
    }
  }

  private void showInfoDialog(int clickedId) {
    // A fresh dialog each time. Because it isn't cancelable, the close button handled in onClick,
    // or onDestroy, is the only way to dismiss it.
    infoDialog = new Dialog(getActivity());
    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    infoDialog.setContentView(R.layout.dialog_info);
    infoDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_round);
    infoDialog.setCancelable(false);

    // Precondition: clickedId is one of the three info ids, as onClick guarantees. Any other id
    // leaves infoContent null.
    int bgTopResId = 0;
    int infoColor = 0;
    String titleContent = null;
    String descContent = null;
    String infoContent = null;
    Resources resources = getResources();

    if (clickedId == R.id.heart_rate_info) {
      infoColor = resources.getColor(R.color.health_sport_heart_rate_info);
      titleContent = resources.getString(R.string.health_sport_data_desc_short_heartrate);
      descContent = resources.getString(R.string.health_sport_detail_heartrate_description);
      infoContent = resources.getString(R.string.health_sport_detail_heartrate_content);
      bgTopResId = R.drawable.dialog_heart_bg_top;
    } else if (clickedId == R.id.pace_info) {
      infoColor = resources.getColor(R.color.health_sport_speed_info);
      titleContent = resources.getString(R.string.health_sport_data_desc_short_pace);
      descContent = resources.getString(R.string.health_sport_detail_pace_description);
      infoContent = resources.getString(R.string.health_sport_detail_pace_content);
      bgTopResId = R.drawable.dialog_pace_bg_top;
    } else if (clickedId == R.id.path_info) {
      infoColor = resources.getColor(R.color.health_sport_path_info);
      titleContent = resources.getString(R.string.health_sport_data_desc_short_path);
      descContent = resources.getString(R.string.health_sport_detail_path_description);
      infoContent = resources.getString(R.string.health_sport_detail_path_content);
      bgTopResId = R.drawable.dialog_path_bg_top;
    }

    SpannableString pinkSpan = new SpannableString(infoContent);
    // This resource string is the marker text that gets colored inside infoContent.
    String color = resources.getString(R.string.health_sport_detail_ul);

    int cLength = color.length();
    int index = infoContent.indexOf(color);

    // Color every occurrence of the marker text
    while (index >= 0) {
      // SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the end of a colored range would take on
      // the color as well.
      pinkSpan.setSpan(new ForegroundColorSpan(infoColor), index,
              index + cLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      // Searching from just past the match keeps moving forward without overlap. For example, with
      // content "a X b X" and marker "X", the matches are at 2 and 6, and the search from 7
      // returns -1 and ends the loop.
      index = infoContent.indexOf(color, index + cLength);
    }

    // Dialog - TopBackground
    ImageView topImage = (ImageView) infoDialog.findViewById(R.id.topBackground);
    topImage.setImageResource(bgTopResId);
    // Dialog - Title
    TextView title = (TextView) infoDialog.findViewById(R.id.title);
    title.setText(titleContent);
    // Dialog - Description
    TextView desc = (TextView) infoDialog.findViewById(R.id.description);
    desc.setText(descContent);
    // Dialog - Info
    TextView info = (TextView) infoDialog.findViewById(R.id.content);
    info.setText(pinkSpan);
    // Dialog - Button
    infoDialog.findViewById(R.id.close).setOnClickListener(this);

    infoDialog.show();
  }

  private void showDeleteDialog() {
    // Built once with its listener and reused. The isShowing check below stops a second tap from
    // showing it twice.
    if (deleteDialog == null) {
      deleteDialog = new ConfirmDialog(getActivity());
      String message = getString(R.string.health_sport_detail_delete_confirm);
      deleteDialog.setMessage((CharSequence) message);
      deleteDialog.setButtons(
          getResources().getString(R.string.health_sport_detail_delete_confirm_cancel),
          getResources().getString(R.string.health_sport_detail_delete_confirm_ok));
      deleteDialog.setCanceledOnTouchOutside(true);
      deleteDialog.setCancelable(true);
      deleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onSubmit() {
          // The result returns through the delete-result listener, which finishes the activity on
          // success. This needs presenter to be set by onDataLoaded already.
          presenter.deleteSport();
          deleteDialog.dismiss();
          // Records a delete click on the detail page, with the category derived from sportType.
          CompanionTracker.getInstance().getBuilderFactory("fitness")
              .click()
              .page("fitness_detail")
              .button("delete")
              .category(SportCategoryMapper.toCategory(sportType))
              .track();
        }

        @Override
        public void onCancel() {
          deleteDialog.dismiss();
        }
      });
    }
    if (!deleteDialog.isShowing()) {
      deleteDialog.show();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (pathRenderer != null) {
      // The renderer's stop and start mirror onPause and onResume, so the map runs only while the
      // fragment is visible.
      pathRenderer.onStop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (pathRenderer != null) {
      pathRenderer.onStart();
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.heart_rate_info) {
      showInfoDialog(R.id.heart_rate_info);
    } else if (id == R.id.pace_info) {
      showInfoDialog(R.id.pace_info);
    } else if (id == R.id.path_info) {
      showInfoDialog(R.id.path_info);
    } else if (id == R.id.close) {
      if ((infoDialog != null) && (infoDialog.isShowing())) {
        infoDialog.dismiss();
      }
    } else if (id == R.id.bt_share) {
      // The extras use the same keys, "sportId" and "type", that createLoader reads from the
      // arguments.
      Intent shareIntent = new Intent(getActivity(), HealthSportSharesActivity.class);
      shareIntent.putExtra("sportId", sportId);
      shareIntent.putExtra("type", sportType);
      startActivity(shareIntent);
    } else if (id == R.id.base_title_bar_back) {
      // Back closes the hosting activity rather than popping the fragment.
      getActivity().finish();
    } else if (id == R.id.bt_delete) {
      showDeleteDialog();
    }
  }

}
