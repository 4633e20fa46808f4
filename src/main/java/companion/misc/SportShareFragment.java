/*
 * Builds a shareable picture of one workout, then saves it to the gallery or hands it to the share
 * flow. The picture is the summary text over a sport background, a live route map, or a photo the
 * user takes or picks. createLoader reads sportId and type and decides hasRoute before any view is
 * bound, because bindViews and updateBackground depend on both. onDataLoaded wires the model's
 * record, route and finish streams to the views. updateVisibility uses displayMode and hasTrack to
 * choose whether the map container, the static route view or only the background shows. Save and
 * share both capture the share area, drawn over a map snapshot when the map is visible, and finish
 * in a background task.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.fitness.core.ui.SportMapView;
import com.torsazo.wear.util.UnitsUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SportShareFragment extends BaseFragment2
    implements View.OnClickListener, DataView<SportShareModel> {
  private String sportId;
  private SportType sportType;
  /**
   * Read once in createLoader and passed both to the model and to every formatter call.
   */
  private boolean imperialUnits;

  private TextView typeTitle;
  private TextView durationTitle;
  private TextView dateTypeText;
  private SportMapView mapView;
  private TextView duringText;
  private TextView distanceText;
  private TextView thirdDataText;
  private RelativeLayout shareArea;
  private ImageView backgroundImage;

  private TextView replacePictText;
  private TextView showDataText;
  private Button saveButton;
  private Button shareButton;

  /**
   * Uri returned by the host's pickImageResult in the gallery flow; it is read back when request
   * 102 completes.
   */
  private Uri photoUri;

  /**
   * Whether this sport type can have a route at all; mapPresenter exists only when this is true.
   */
  private boolean hasRoute;
  /**
   * True only when the loaded route has more than two points; cleared at the start of each
   * onDataLoaded.
   */
  private boolean hasTrack;

  /**
   * In mode 0 the workout data shows with the live map container when there is a track. Mode 1 is
   * set after a camera or gallery result and shows the static route view instead.
   */
  private int displayMode = 0;

  private SportChartPresenter mapPresenter;

  private SubscriptionManager subscriptions = new SubscriptionManager();

  private ViewGroup mapContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.health_fragment_sport_shares, container, false);
    bindViews(root);

    updateBackground();

    return root;
  }

  private void bindViews(View root) {
    typeTitle = (TextView) root.findViewById(R.id.type_title);
    FontHelper.applyFont(typeTitle);

    durationTitle = (TextView) root.findViewById(R.id.duration_title);
    FontHelper.applyFont(durationTitle);

    root.findViewById(R.id.base_title_bar_back).setOnClickListener(this);

    root.findViewById(R.id.bt_share).setVisibility(View.GONE);
    root.findViewById(R.id.bt_delete).setVisibility(View.GONE);

    shareArea = (RelativeLayout) root.findViewById(R.id.show_area);
    backgroundImage = (ImageView) root.findViewById(R.id.background);
    dateTypeText = (TextView) root.findViewById(R.id.show_date_type);

    mapView = (SportMapView) root.findViewById(R.id.show_route);

    duringText = (TextView) root.findViewById(R.id.show_during);
    FontHelper.applyFont(duringText);

    distanceText = (TextView) root.findViewById(R.id.show_distance);
    FontHelper.applyFont(distanceText);

    thirdDataText = (TextView) root.findViewById(R.id.show_third_data);
    FontHelper.applyFont(thirdDataText);

    replacePictText = (TextView) root.findViewById(R.id.replace_pict);
    replacePictText.setOnClickListener(this);

    showDataText = (TextView) root.findViewById(R.id.show_data);
    showDataText.setOnClickListener(this);

    saveButton = (Button) root.findViewById(R.id.save);
    saveButton.setOnClickListener(this);
    shareButton = (Button) root.findViewById(R.id.share);
    shareButton.setOnClickListener(this);

    mapContainer = (ViewGroup)root.findViewById(R.id.map_container);

    MapController mapController = HostRegistry.getHost().createMapController(mapContainer);
    // The static route view starts hidden; updateVisibility shows it only in mode 1 with a track.
    mapView.setVisibility(View.GONE);

    // sportType and hasRoute are set by createLoader, so it must have run before onCreateView.
    if (hasRoute) {
      mapPresenter = new SportChartPresenter(getActivity().getApplicationContext(), mapController, sportType);
      mapPresenter.setShowMask(true);
    } else {
      mapContainer.setVisibility(View.GONE);
    }
  }

  /**
   * A null sportType makes this switch throw NullPointerException, and any type not listed keeps
   * the outdoor-run background. Data texts hidden here are never made visible again, so repeated
   * calls can only hide more.
   */
  private void updateBackground() {
    int bgResId = R.drawable.health_bg_share_outdoor_run;
    switch (sportType) {
      case FreeWorkout:
          bgResId = R.drawable.health_bg_share_freetrain;
          distanceText.setVisibility(View.GONE);
          thirdDataText.setVisibility(View.GONE);
        break;
      case IndoorRunning:
          bgResId = R.drawable.health_bg_share_treadmill;
        break;
      case OutdoorBike:
          bgResId = R.drawable.health_bg_share_bicycle;
          thirdDataText.setVisibility(View.GONE);
        break;
      case OutdoorRunning:
          bgResId = R.drawable.health_bg_share_outdoor_run;
        break;
      case OutdoorWalk:
          bgResId = R.drawable.health_bg_share_outdoor_walk;
          // Walks show steps in the third slot, so the icon there becomes the step drawable.
          thirdDataText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.health_sport_share_step, 0, 0 ,0);
        break;
    }

    backgroundImage.setImageResource(bgResId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if(mapPresenter != null) {
      mapPresenter.onDestroy();
    }
  }

  @Override
  protected
  @NonNull
  DataView getCallbacks() {
    return this;
  }

  /**
   * Fills sportId, sportType, hasRoute and imperialUnits, which view binding and formatting read
   * later; the arguments must hold "sportId" and a serializable "type".
   */
  @Override
  protected
  @NonNull
  BasePresenter createLoader() {
    Bundle args = getArguments();
    sportId = args.getString("sportId");
    sportType = (SportType) args.getSerializable("type");

    hasRoute = SportDetailBinder.isValidSportType(sportType);

    imperialUnits = UnitsUtility.isImperial(getActivity());

    SportShareModel share = new SportShareModel(sportId);
    share.setImperialUnits(imperialUnits);
    return share;
  }

  private void bindSportData(SportRecord item) {
    SportDetailBinder.bindSportHeader(getContext(), typeTitle, durationTitle, sportType, item);

    // The style map must have an entry for this sportType, otherwise get returns null and reading
    // titleRes throws.
    int typeNameId = SportStyles.getInstance().getStyleMap().get(sportType).titleRes;
    String typeName = getString(typeNameId);
    // Abbreviated month name followed by a two-digit day.
    String date = DateFormat.format("MMM dd", item.date).toString();

    dateTypeText.setText(getString(R.string.health_sport_share_time_interval, date, typeName));
    duringText.setText(SportFormatter.formatDuration(item.duration));

    distanceText.setText(SportFormatter.formatValue(SportDataType.Distance, item.distance, imperialUnits));
    if (sportType == SportType.OutdoorWalk) {
      thirdDataText.setText(SportFormatter.formatValue(SportDataType.Steps, item.steps, imperialUnits));
    } else {
      // Pace is seconds per unit of item.distance: 1,800,000 ms over a distance of 5000 gives 1800
      // / 5000 = 0.36. This is float division, so a distance of 0 gives Infinity (NaN if the
      // duration is also 0) rather than an exception.
      float seconds = (float) item.duration / 1000;
      float pace = seconds / item.distance;
      thirdDataText.setText(SportFormatter.formatValue(SportDataType.Pace, pace, imperialUnits));
    }
  }

  @Override
  public void onDataLoaded(SportShareModel model) {
    // hasTrack is cleared before resubscribing, so a new model has no track until its route
    // arrives.
    resetTrack();

    // Removes listeners left from a previous model so its streams no longer update these views.
    subscriptions.clear();

    if (model == null) {
      return;
    }

    subscriptions.add(Bind.observe(model.getRecord(),
              new ChangeListener<SportRecord>() {
      @Override
      public void update(DataObservable<SportRecord> observable, SportRecord data) {
        bindSportData(data);
      }
    }));

    subscriptions.add(Bind.observe(model.getRoute(),
              new ChangeListener<List<LocationPoint>>() {
      @Override
      public void update(DataObservable<List<LocationPoint>> observable, List<LocationPoint> data) {
        // mapPresenter exists only when hasRoute is true, so the route is applied only then;
        // hasTrack needs at least three points.
        if (hasRoute) {
          hasTrack = data.size() > 2;

          mapPresenter.setPoints(data);
          mapView.setLocationData(data);
        }

        // Runs on every route update, even when hasRoute is false, so the layout settles once the
        // route has been delivered.
        updateVisibility();
      }
    }));

    subscriptions.add(Bind.observe(model.getFinishEvent(),
              new ChangeListener<Boolean>() {
      @Override
      public void update(DataObservable<Boolean> observable, Boolean data) {
        // True closes the hosting activity; false changes nothing.
        if (data) {
          getActivity().finish();
        }
      }
    }));
  }


  private void resetTrack() {
    hasTrack = false;
  }

  /**
   * Only modes 0 and 1 are handled; any other displayMode leaves visibility unchanged.
   */
  private void updateVisibility() {
    switch (displayMode) {
    case 0:
      if (hasTrack && hasRoute) {
        mapContainer.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.GONE);
      } else {
        mapContainer.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
        // Restores the sport background, replacing any photo set in mode 1. In mode 0 with a track
        // the photo stays behind the map.
        updateBackground();
      }

      break;

    case 1:
      if (hasTrack && hasRoute) {
        mapView.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
      } else {
        mapView.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
      }

      break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mapPresenter != null) {
      mapPresenter.onStop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mapPresenter != null) {
      mapPresenter.onStart();
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Save and share differ only in what handleSnapshot does with the picture, so the clicked id
    // is carried through the possibly asynchronous snapshot.
    if (id == R.id.save) {
      shareSnapshot(R.id.save);
    } else if (id == R.id.share) {
      shareSnapshot(R.id.share);
    } else if (id == R.id.replace_pict) {
      showAvatarDialog();
    } else if (id == R.id.show_data) {
      // Returns to mode 0, which shows the live map again when there is a track.
      displayMode = 0;
      updateVisibility();
    } else if (id == R.id.base_title_bar_back) {
      getActivity().finish();
    }
  }

  private void showAvatarDialog() {
    String[] items = new String[] {
        getString(R.string.health_sport_share_change_avatar_camera),
        getString(R.string.health_sport_share_change_avatar_photo)
    };
    ListDialog dialog = new ListDialog(getActivity());
    dialog.setItems(Arrays.asList(items));
    dialog.setItemClickListener(new ListDialog.ItemClickListener() {
      @Override
      public void onItemClickListener(int position) {
        // Position 0 is the camera; any other position opens the host's picker with request code
        // 100.
        if (position == 0) {
          launchCamera();
        } else {
          HostRegistry.getHost().startPickImage(getActivity(), 100);
        }
      }
    });

    dialog.show();
  }

  private void launchCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Request 101 is handled in onActivityResult, which reads the bitmap the camera returns in the
    // "data" extra.
    startActivityForResult(takePictureIntent, 101);
  }

  private void shareSnapshot(final int viewId) {
    // When the map container is showing, the map's snapshot arrives asynchronously through the
    // callback. The share area is captured at that moment and drawn over it, on a canvas the size
    // of the snapshot.
    if (this.mapContainer.getVisibility() == View.VISIBLE && mapPresenter != null) {
      MapSnapshotter.SnapshotCallback cb = new MapSnapshotter.SnapshotCallback() {
        @Override
        public void onSnapshot(Bitmap snapshot) {

          Bitmap shareAreaBitmap = captureMapBitmap();
          Bitmap bitmap = composeBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot, shareAreaBitmap);

          handleSnapshot(viewId, bitmap);
        }
      };

      // If the presenter has no map view yet, nothing is saved or shared; only a debug line is
      // logged.
      if (mapPresenter.getView() != null)
        mapPresenter.getView().takeSnapshot(cb);
      else
        Logger3.debug("fit.frag.share", "Can't snapshot when map not ready.");
    } else {

      // Without a visible map, the share area capture alone is used, synchronously.
      Bitmap shareAreaBitmap = captureMapBitmap();
      handleSnapshot(viewId, shareAreaBitmap);
    }

  }

  /**
   * Other view ids are ignored. Sharing also records a click event in the "fitness" tracker,
   * tagged with the sport's category; saving does not.
   */
  private void handleSnapshot(int viewId, Bitmap bitmap) {
    if (viewId == R.id.save) {
      SaveSnapshotTask task = new SaveSnapshotTask(getActivity().getApplication());
      task.execute(bitmap);
    } else if (viewId == R.id.share) {
      CompanionTracker.getInstance().getBuilderFactory("fitness")
          .click()
          .page("fitness_detail")
          .button("share_entrance")
          .category(SportCategoryMapper.categoryOf(sportType))
          .track();

      ShareSnapshotTask task = new ShareSnapshotTask(getActivity().getApplication());
      task.execute(bitmap);
    }
  }

  /**
   * Creates a width-by-height ARGB canvas and draws each bitmap in order at the top-left corner.
   * Later bitmaps cover earlier ones, anything larger than the canvas is cut off, and uncovered
   * areas stay transparent.
   */
  private Bitmap composeBitmap(int width, int height, Bitmap... bitmaps) {
    Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(combined);
    float top = 0;
    for (Bitmap bitmap : bitmaps) {
      canvas.drawBitmap(bitmap, 0, top, null);
    }

    return combined;
  }

  /**
   * Saves off the main thread and reports the outcome with a toast. It holds the Application
   * passed by handleSnapshot, so it keeps no reference to the fragment or activity.
   */
  static class SaveSnapshotTask extends AsyncTask<Bitmap, Void, String> {
    Context context;

    public SaveSnapshotTask(Context context) {
      this.context = context;
    }

    @Override
    protected String doInBackground(Bitmap... params) {
      return saveSnapshot(params);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a named folder under Pictures on external
     * storage, with the current time in milliseconds as the file name. Returns null if either
     * folder cannot be created. If writing the file fails, the bitmap goes through
     * MediaStore.insertImage instead and that call's result is returned. Only a file written
     * directly is announced to the media scanner.
     */
    protected String saveSnapshot(Bitmap... params) {
      Bitmap snapshot = params[0];

      String folderName = context.getString(R.string.health_sport_share_save_folder);
      File folderRoot = new File(Environment.getExternalStorageDirectory(),
          Environment.DIRECTORY_PICTURES);

      if (!folderRoot.exists()) {
        if (!folderRoot.mkdir()) {
          return null;
        }
      }

      File folder = new File(folderRoot, folderName);
      if (!folder.exists()) {
        if (!folder.mkdir()) {
          return null;
        }
      }

      boolean success = true;
      String filename = System.currentTimeMillis() + ".jpg";
      File file = new File(folder, filename);
      try {
        FileOutputStream outputStream = new FileOutputStream(file);
        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
      } catch (FileNotFoundException e) {
        Logger3.error("fit.frag.share", "saveSportSnapshot:", e);
        success = false;
      } catch (IOException e) {
        Logger3.error("fit.frag.share", "saveSportSnapshot:", e);
        success = false;
      }

      String filePath = null;
      if (success) {
        filePath = file.getAbsolutePath();
      } else {
        filePath = MediaStore.Images.Media.insertImage(context.getContentResolver(), snapshot, filename, "");
      }

      if (success) {
        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
        context.sendBroadcast(broadcastIntent);
      }

      return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
      onSaved(filePath);
    }

    /**
     * A null or empty path shows the sharing-failed string; otherwise the toast includes the saved
     * path.
     */
    protected void onSaved(String filePath) {
      if (!TextUtils.isEmpty(filePath)) {
        String toast = context.getString(R.string.health_sport_share_save_success,
            filePath);
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(context, R.string.health_sport_share_sharing_failed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Writes the picture to the file ShareImageUtil provides, replacing its previous content, and on
   * success calls ShareChooser.initShare; on failure it shows a toast.
   */
  static class ShareSnapshotTask extends AsyncTask<Bitmap, Void, Boolean> {
    Context context;

    public ShareSnapshotTask(Context context) {
      this.context = context;
    }

    @Override
    protected Boolean doInBackground(Bitmap... params) {
      return writeSnapshot(params);
    }

    protected Boolean writeSnapshot(Bitmap... params) {
      Bitmap snapshot = params[0];
      File file = ShareImageUtil.getShareImageFile(context);
      try {
        FileOutputStream stream = new FileOutputStream(file);
        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        stream.close();
      } catch (FileNotFoundException e) {
        Logger3.error("fit.frag.share", "shareSportSnapshot:", e);
        return false;
      } catch (IOException e) {
        Logger3.error("fit.frag.share", "shareSportSnapshot:", e);
        return false;
      }

      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      onShared(success);
    }

    protected void onShared(Boolean success) {
      if (success) {
        ShareChooser.initShare(context);
      } else {
        Toast.makeText(context, R.string.health_sport_share_sharing_failed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A null data intent returns before any request code is handled, including 102.
    super.onActivityResult(requestCode, resultCode, data);

    if (data == null) {
      return;
    }

    switch (requestCode) {
    // Gallery result: the host is given request code 102 and the share area's size, and returns
    // photoUri. The result for request 102 is handled below by decoding that Uri.
    case 100:
      if (resultCode == getActivity().RESULT_OK) {
        if (data.getData() != null) {
          photoUri = HostRegistry.getHost().pickImageResult(getActivity(), 102, data,
              shareArea.getWidth(), shareArea.getHeight());
        }
      }
      break;

    // Camera result: the "data" extra is expected to hold a bitmap. displayMode becomes 1 whenever
    // extras exist, even if the bitmap is missing.
    case 101:
      if (resultCode == getActivity().RESULT_OK) {
        if (data.getExtras() != null) {
          Bitmap bitmap = (Bitmap) data.getExtras().get("data");
          if (bitmap != null) {
            backgroundImage.setImageBitmap(bitmap);
          }

          displayMode = 1;
          updateVisibility();
        }
      }
      break;

    // Decodes the image at photoUri. If the Uri is null or the decode fails, the background stays
    // as it was, but displayMode still becomes 1.
    case 102:
      if (resultCode == getActivity().RESULT_OK) {
        Bitmap bitmap = null;
        if (photoUri != null) {
          try {
            InputStream stream = getContext().getContentResolver().openInputStream(photoUri);
            try {
              bitmap = BitmapFactory.decodeStream(stream);
            } finally {
              if (stream != null) {
                stream.close();
              }
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        if (bitmap != null) {
          backgroundImage.setImageBitmap(bitmap);
        }

        displayMode = 1;
        updateVisibility();
      }
      break;
    }
  }

  /**
   * Renders the share area through its drawing cache and copies the result, because turning the
   * cache off afterwards discards the cached bitmap. A 1x1 empty bitmap is returned when no cache
   * could be built.
   */
  private Bitmap captureMapBitmap() {
    shareArea.setDrawingCacheEnabled(true);
    Bitmap bitmap = shareArea.getDrawingCache(true);
    if (bitmap != null) {
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    } else {
      bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
    shareArea.setDrawingCacheEnabled(false);
    return bitmap;
  }
}
