/*
 * Runs the companion app's home screen, which shows the watch's connection state, battery and
 * today's step count, a banner pager, a grid of feature tiles and a navigation drawer. The API
 * client connects in onStart; onConnected then queries the connected nodes and registers node and
 * message listeners. Node results and peer callbacks post MSG_* codes to UIHandler, which sets the
 * static STATUS and redraws the header with updateConnectionStatus. Shared-preference changes and
 * the account listener refresh the header, tiles and menu. Pop-up ads are read from or fetched
 * into AppPrefs, filtered by a per-ad shown time, and queued on the pop-up manager.
 */
package com.torsazo.companion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.android.volley.VolleyError;
import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.base.ui.view.RatioImageView;
import com.torsazo.companion.common.CirclePageIndicator;
import com.torsazo.companion.lpa.UnicomActivity;
import com.torsazo.companion.magic.MagicActivity;
import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.payment.BindAlipayActivity;
import com.torsazo.companion.payment.CheckBindPaymentResponse;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.companion.view.CircleView;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.companion.weather.WeatherLocationActivity;
import com.torsazo.health.companion.HealthCenterActivity;
import com.torsazo.health.core.data.pojo.DataType;
import com.torsazo.log.Properties;
import com.torsazo.stream.NService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.recorder.RecorderActivity;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.util.WatchInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ActionInfo;
import companion.misc.ActivityHelper;
import companion.misc.AdStatus;
import companion.misc.AlipayHelper;
import companion.misc.AnalyticsReporter;
import companion.misc.ApiRequest;
import companion.misc.AppInitHelper;
import companion.misc.AppListSyncReceiver;
import companion.misc.AppPrefs;
import companion.misc.BannerLoader;
import companion.misc.BannerResponse;
import companion.misc.BatteryOptimizeHelper;
import companion.misc.Bind;
import companion.misc.BluetoothNotifier;
import companion.misc.CalendarUtils;
import companion.misc.ChangeListener;
import companion.misc.CircleTransform;
import companion.misc.CompanionTracker;
import companion.misc.ConfirmDialog;
import companion.misc.DataEvent;
import companion.misc.DataObservable;
import companion.misc.DeviceIdProvider;
import companion.misc.DeviceModelUtils;
import companion.misc.DeviceUtils;
import companion.misc.EventTracker;
import companion.misc.FetchAdFactory;
import companion.misc.FindWatchHelper;
import companion.misc.HealthDataManager;
import companion.misc.HealthDataSync;
import companion.misc.ImageLoadUtil;
import companion.misc.JsonUtils;
import companion.misc.JumpActionManager;
import companion.misc.LogManager2;
import companion.misc.MemoryLogger;
import companion.misc.MessageApi;
import companion.misc.MessageEvent;
import companion.misc.NetworkUtils2;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.NotificationUtil;
import companion.misc.PopResponse;
import companion.misc.PushTracker2;
import companion.misc.RestApiManager;
import companion.misc.SettingsStore;
import companion.misc.SportStatistic;
import companion.misc.StartupHelper;
import companion.misc.SubscriptionManager;
import companion.misc.WearVersions;
import companion.misc.WechatSportHelper;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
  NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TorsazoApiClient.ConnectionCallbacks,
  TorsazoApiClient.OnConnectionFailedListener, DataEventTargetReceiver, MessageApi.DataEventListener,
  NodeApi.NodeListener, BannerLoader.OnBannerFetchedListener {
  /**
   * Log tag used by every LogManager2 call in this class and by UIHandler.
   */
  private static final String TAG = "MainActivity";
  /**
   * Intent extra key; when its value equals CONNECTED, onCreate enables the disconnect and
   * find-watch menu items.
   */
  private static final String BLUETOOTH_STATUS = "bluetooth_status";
  private static final String CONNECTED = "connected";
  /**
   * Boolean intent extra; when true outside overseas builds, onCreate and onNewIntent run the
   * payment binding check.
   */
  public static final String WATCH_PAIRED = "watch_paired";
  /**
   * Handler codes that other classes can post to mUIHandler: header refresh, closing the update
   * progress dialog and showing the queued pop-up ad. MSG_DISMISS_FIND_DIALOG stays private and is
   * handed to FindWatchHelper.start.
   */
  public static final int MSG_UPDATE_HEADER = 1024;
  public static final int MSG_DISMISS_UPDATING_DIALOG = 1025;
  public static final int MSG_SHOW_BACKENDS_AD = 1026;
  private static final int MSG_DISMISS_FIND_DIALOG = 1027;

  /**
   * Index where the payment tile is inserted, making it the sixth tile in the grid.
   */
  private static final int TICPAY_CARD_ENTRY_POSITION = 5;

  private static final String LOCALE_EN = "en";
  private static final String LOCALE_TW = "tw";

  /**
   * Messages posted to UIHandler. Each maps one to one onto the STATUS_* value of the same number
   * that handleBtConnected, handleCloudConnected or handleDisConnected stores.
   */
  private static final int MSG_BT_CONNECTED = 1;
  private static final int MSG_CLOUD_CONNECTED = 2;
  private static final int MSG_DISCONNECTED = 3;
  private static final int STATUS_BT_CONNECTED = 1;
  private static final int STATUS_CLOUD_CONNECTED = 2;
  private static final int STATUS_DISCONNECTED = 3;

  /**
   * Static, so every instance of this activity in the process shares it. It starts at 0, which
   * matches no STATUS_* value, so updateConnectionStatus changes no views until the first status
   * message arrives.
   */
  private static int STATUS = 0;
  private DrawerLayout mDrawerLayout;
  private Toolbar mToolbar;
  private MenuItem mDisConnectMenuItem;
  private MenuItem mFindWatchMenuItem;
  /**
   * Remembers the wanted enabled state for the disconnect and find-watch items, because
   * setTvBtDisClickable can run before onCreateOptionsMenu has created them.
   */
  private boolean mDisConnectMenuItemEnable;
  private View mConnectedView;
  private View mCouldConnectedView;
  private View mDisconnectedView;
  private View mDisconnectedBall;
  private View mAuthorizeView;
  private TextView mStepTv;
  private TextView mBatteryTv;
  private View mBatteryView;
  private View mStepView;
  private View mBatteryOptimizeLayout;
  private View mVpaDownloadLayout;
  private NavigationView mNavigationView;
  private TextView mDeviceNameTv;
  private ImageView mUserPic;
  private TextView mAccountTv;
  private RelativeLayout mSloganBg;
  /**
   * True while CheckAwStatusTask runs; the drawer handler then shows a progress dialog instead of
   * opening the compat page on a stale result.
   */
  private boolean mIsCheckingAwMode;
  /**
   * Last result of CheckAwStatusTask; openAwPage uses it to choose the success or warning screen.
   */
  private boolean mAwMode;

  /**
   * Fast-tap state for the toolbar: count holds the consecutive taps, firstTime the time of the
   * last tap, and interval the largest gap in milliseconds that still counts as consecutive.
   */
  private int count = 0;
  private long firstTime = 0;
  private long interval = 500;
  /**
   * Collects the health-data binding made in initHealthDataObserver; onDestroy clears it so the
   * observer stops calling updateStep.
   */
  private SubscriptionManager mRegistrationHub = new SubscriptionManager();

  private UIHandler mUIHandler;

  private TorsazoApiClient mApiClient;
  /**
   * Set by setInitStatus and cleared by the peer callbacks under mLock. A slower getConnectedNodes
   * result is dropped once a peer event has already reported a fresher state.
   */
  private volatile boolean mBegingGettingNodes = false;
  /**
   * Zero-length array used only as the monitor that guards mBegingGettingNodes.
   */
  private final byte[] mLock = new byte[0];
  private NotificationUtil mNotificationUtil;
  private CircleView mToolBarRedPoint;
  private LinearLayout mMenuRedPoint;
  private ConfirmDialog mPushTextDialog;
  private AccountManager mAccountSettings;
  private SharedPreferences mPreference;

  private ProgressDialog mDialog;
  private MainItemAdapter mMainAdapter;
  private PopUpMananger mPopUpManager;
  /**
   * Pending pop-up ads, sorted by parsePopList. It is null when nothing is stored yet or outside
   * overseas builds, and it is persisted back through saveOperationPopList whenever an entry is
   * removed.
   */
  private List<PopResponse> mPopList;
  /**
   * Head of mPopList chosen for display; showBackendAds launches it, and it is null when no ad is
   * eligible.
   */
  private PopResponse mCurrentPopAd;
  private BannerAdapter mBannerAdapter;
  /**
   * Set by onBannerFetched. BannerAdapter falls back to one default page while this is null or
   * empty.
   */
  private List<BannerResponse> mBannerList;

  /**
   * Tiles kept as fields so they can be added, removed or renamed later. The adapter compares
   * tiles by reference, so these same objects must be passed to contains and removeData.
   */
  private MainItemInfo mStoreItem;
  private MainItemInfo mTicMirrorItem;
  private MainItemInfo mMy3gInfo;
  private MainItemInfo mNfcItem;

  private FindWatchHelper mFindWatchHelper;
  private BannerLoader mBannerFetcher;
  /**
   * Only created when loadPopAdList finds no stored list; onDestroy unregisters it when it exists.
   */
  private BroadcastReceiver mPopSyncReceiver;

  /**
   * The constructor assigns the final DEVELOP_CNT, which is declared without an initializer, so
   * this assignment is required for the class to compile.
   */
  public MainActivity() {
    DEVELOP_CNT = 4;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Builds the API client with this activity as both the connection and failure listener. It
    // only connects later, in onStart.
    LogManager2.logMessage(TAG, "onCreate: " + this);
    setContentView(R.layout.activity_main);
    // Create the TorsazoApiClient.
    mApiClient = new TorsazoApiClient.Builder(this)
      .addApi(SettingsStore.API)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .build();
    mNotificationUtil = new NotificationUtil(getApplicationContext());
    mAccountSettings = AccountManager.getInstance(getApplicationContext());
    // Both the account manager and the settings preferences report changes through
    // onSharedPreferenceChanged; onDestroy unregisters both listeners.
    mAccountSettings.registerListener(this);
    mPreference = getSharedPreferences("settings", Context.MODE_PRIVATE);
    mPreference.registerOnSharedPreferenceChangeListener(this);
    mPopUpManager = PopUpMananger.getInstance();
    // initView must run before the intent checks below, because setTvBtDisClickable and the tile
    // lists rely on views and adapters it creates.
    initView();
    MemoryLogger.log();
    // App-wide initialisation and the pop-up list only run outside overseas builds.
    if (!DeviceUtils.isOverseas(this)) {
      AppInitHelper.getInstance().init(getApplicationContext());
    }
    // Registers with the data event dispatcher even though canHandleDataEvent always returns
    // false; removeReceiver in onDestroy undoes it.
    DataEventDispatcher.registerReceiver(this);
    StartupHelper.init();
    CompanionTracker.getInstance().trackPage(getClass().getName(), "page_create");

    Intent intent = getIntent();
    // A launch that says Bluetooth is already connected enables the disconnect and find-watch
    // items before any node query answers.
    if (intent.getStringExtra(BLUETOOTH_STATUS) != null
      && intent.getStringExtra(BLUETOOTH_STATUS).equals(CONNECTED)) {
      setTvBtDisClickable(true);
    }

    if (intent.getBooleanExtra(WATCH_PAIRED, false)
      && !DeviceUtils.isOverseas(this)) {
      checkBindAlipay();
    }
    ActivityHelper.attach(this);
    //start NService or open Notification Access Manager
    IntentFilter filter = new IntentFilter("com.torsazo.companion.ACTION_TRIGGER_NSERVICE");
    // Receiver for the local trigger broadcast; it may show the notification-service dialog while
    // a watch is connected. onDestroy unregisters it.
    LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);
    CompanionApplication application = CompanionApplication.getInstance();
    // Refreshes the notification blacklist from the server only when NotificationDataSetting
    // reports it is due.
    if (NotificationDataSetting.needUpdateBlackListFromServer(application)) {
      NotificationDataSetting.updateBlackListFromServer(application, application.appRequestQueue);
    }
    //show pop-up
    mPopUpManager.setActive(true);
    // On the very first run, queues the guide pop-ups once and records that in AppPrefs so later
    // launches skip them.
    if (!AppPrefs.hasShownGuidePopups()) {
      mPopUpManager.addTask(PopUpMananger.PopUpTask.VIDEO);
      mPopUpManager.addTask(PopUpMananger.PopUpTask.MIUI);
      AppPrefs.setGuidePopupsShown(true);
    }
    mFindWatchHelper = new FindWatchHelper(this);

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the new extras.
    setIntent(intent);
    if (intent != null && intent.getBooleanExtra(WATCH_PAIRED, false)
      && !DeviceUtils.isOverseas(this)) {
      checkBindAlipay();
    }
  }

  public void initView() {
    // The handler is created here, on the thread running onCreate, so every message and post
    // through it runs on that thread.
    mUIHandler = new UIHandler(this);
    Intent intent = getIntent();
    // A launch from an update push starts an OTA check right away and reports that the push was
    // opened.
    if (TextUtils.equals(intent.getAction(), "com.torsazo.companion.action.CHECK_UPDATE")) {
      OtaUpdateManager.getInstance().checkUpdate(mUIHandler, true);
      PushTracker2.onPushOpened(intent);
    }
    initToolBar();
    mConnectedView = findViewById(R.id.connected_view);
    mBatteryView = findViewById(R.id.battery_layout);
    mStepView = findViewById(R.id.step_layout);
    mBatteryTv = (TextView) findViewById(R.id.battery_tv);
    mStepTv = (TextView) findViewById(R.id.step_tv);
    mCouldConnectedView = findViewById(R.id.cloud_sync_view);
    mCouldConnectedView.setOnClickListener(this);
    mDisconnectedView = findViewById(R.id.disconnect_view);
    mDisconnectedBall = findViewById(R.id.disconnect_layout);
    mDisconnectedBall.setOnClickListener(this);

    mBatteryOptimizeLayout = findViewById(R.id.layout_battery_optimize);
    mBatteryOptimizeLayout.setOnClickListener(this);
    mVpaDownloadLayout = findViewById(R.id.layout_download_vpa);
    // The download banner appears only when more than 86400000 ms, one day, has passed since the
    // user last closed it. For example, closing it at time T keeps it hidden until T plus one day.
    if (!DeviceUtils.isOverseas(this)) {
      long lastVpaTime = AppPrefs.getVpaCloseTime();
      if (System.currentTimeMillis() - lastVpaTime > 86400000L) {
        mVpaDownloadLayout.setVisibility(View.VISIBLE);
        mVpaDownloadLayout.setOnClickListener(this);
        mVpaDownloadLayout.findViewById(R.id.ic_close).setOnClickListener(this);
      }
    }

    // Loads the condensed digit font once and applies it to the battery and step numbers.
    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Regular.otf");
    ((TextView) findViewById(R.id.battery_rate_tv)).setTypeface(typeface);
    mBatteryTv.setTypeface(typeface);
    mStepTv.setTypeface(typeface);

    mDeviceNameTv = (TextView) findViewById(R.id.device_name);
    mSloganBg = (RelativeLayout) findViewById(R.id.slogan_layout);

    ViewPager pager = (ViewPager) findViewById(R.id.slogan_pager);
    CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.slogan_indicator);

    // Reads the stored pop-up list before any banner work; it may return null and start a fetch
    // instead.
    if (!DeviceUtils.isOverseas(this)) {
      mPopList = loadPopAdList();
    }
    // Starts the asynchronous banner fetch; onBannerFetched later fills mBannerList and refreshes
    // the pager.
    mBannerFetcher = new BannerLoader(this);
    mBannerFetcher.fetchBanner(this);
    mBannerAdapter = new BannerAdapter();
    pager.setAdapter(mBannerAdapter);
    indicator.setViewPager(pager);
    pager.setFocusable(true);
    pager.setFocusableInTouchMode(true);
    pager.requestFocus();

    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.setVisibility(View.VISIBLE);
    // The toggle keeps the hamburger icon in sync with the drawer. The toolbar's own navigation
    // click opens the drawer explicitly and records the event.
    ActionBarDrawerToggle toggle =
      new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
        R.string.navigation_drawer_close);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDrawerLayout.openDrawer(Gravity.START);
        CompanionTracker.getInstance().trackEvent("home");
      }
    });
    mDrawerLayout.addDrawerListener(toggle);
    toggle.syncState();

    mNavigationView = (NavigationView) findViewById(R.id.nav_view);
    // Sets which drawer items are visible before the selection listener is attached.
    invalidateNavigationMenu();
    mNavigationView.setNavigationItemSelectedListener(this);
    //Modify the color of the menu that is disabled.
    int[][] states = new int[][]{
      new int[]{-android.R.attr.state_enabled}, // disabled
      new int[]{android.R.attr.state_enabled} // enabled
    };

    int[] colors = new int[]{
      getResources().getColor(R.color.menu_item_disable_text),
      Color.BLACK
    };

    ColorStateList csl = new ColorStateList(states, colors);
    mNavigationView.setItemTextColor(csl);
    //Red dot mark: id:remind_red_point.
    mToolBarRedPoint = (CircleView) findViewById(R.id.remind_red_point);

    // The referral item's action view acts as its red dot; both it and the toolbar dot show while
    // the stored referral flag is set.
    MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.referral_bonus);
    mMenuRedPoint = (LinearLayout) menuItem.getActionView();
    if (AppPrefs.hasReferralRedPoint()) {
      mToolBarRedPoint.setVisibility(View.VISIBLE);
      mMenuRedPoint.setVisibility(View.VISIBLE);
    }

    View view = mNavigationView.inflateHeaderView(R.layout.nav_header_main);
    view.findViewById(R.id.header_layout).setOnClickListener(this);
    mUserPic = (ImageView) view.findViewById(R.id.user_pic);
    mAccountTv = (TextView) view.findViewById(R.id.user_nickname);

    // Appends the version label to the drawer. Tapping it repeatedly leads to the developer-mode
    // dialog through onClick.
    LayoutInflater.from(this).inflate(R.layout.version_info, mNavigationView, true);
    TextView versionTv = (TextView) findViewById(R.id.version_tv);
    versionTv.setText(getAppVersionName());
    versionTv.setOnClickListener(this);

    // Fixed tiles are added in display order. Optional tiles (store, mirror, payment, 3G) are
    // inserted or removed later by index, so this order decides where they land.
    mMainAdapter = new MainItemAdapter();
    mMainAdapter.addData(new MainItemInfo(R.string.item_notification_center,
      R.drawable.notification_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, NotificationActivity.class));
        CompanionTracker.getInstance().trackEvent("notification_entry");
      }
    }));
    mMainAdapter.addData(new MainItemInfo(R.string.item_watchface_center,
      R.drawable.watchface_center_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, NewWatchFaceActivity.class));
        CompanionTracker.getInstance().trackEvent("watchface_entry");
      }
    }));
    mMainAdapter.addData(new MainItemInfo(R.string.item_glance_center,
      R.drawable.glance_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, CardManageActivity.class));
        CompanionTracker.getInstance().trackEvent("quick_card_entry");
      }
    }));
    mMainAdapter.addData(new MainItemInfo(R.string.item_appstore, R.drawable.appstore, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BrowserActivity.startActivityForAppstore(v.getContext());
        CompanionTracker.getInstance().trackEvent("appstore_entry");
      }
    }));

    mMainAdapter.addData(new MainItemInfo(R.string.item_health_center, R.drawable.health_center_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Open the account page first when not logged in.
        AccountManager accountManager = AccountManager.getInstance(MainActivity.this);
        // A missing account ID counts as logged out and sends the user to the account page instead
        // of the health center.
        boolean isLogin = !TextUtils.isEmpty(accountManager.getAccountId());
        Intent intent = new Intent(MainActivity.this, isLogin ? HealthCenterActivity.class : AccountHomeActivity.class);
        MainActivity.this.startActivity(intent);
        CompanionTracker.getInstance().trackEvent("health_entry");
        EventTracker.getInstance().category("fitness")
          .click()
          .page("home")
          .button("health_entrance")
          .track();
      }
    }));
    mMainAdapter.addData(new MainItemInfo(R.string.item_weather_center, R.drawable.weath_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, WeatherLocationActivity.class));
        CompanionTracker.getInstance().trackEvent("weather_entry");
      }
    }));
    //music
    mMainAdapter.addData(new MainItemInfo(R.string.label_music_manager, R.drawable.tm_homelist_icon, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, MusicCenterActivity.class));
        CompanionTracker.getInstance().trackEvent("music_entry");
      }
    }));
    //recorder
    mMainAdapter.addData(new MainItemInfo(R.string.item_recorder, R.drawable.record_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, RecorderActivity.class));
        CompanionTracker.getInstance().trackEvent("record_entry");
      }
    }));

    //wechat_sport_step
    boolean isOverseas = DeviceUtils.isOverseas(this);
    // Overseas builds reuse this tile slot with the fitness title and icon; both variants call
    // WechatSportHelper.open.
    int wechatSportTitleResId = isOverseas ? R.string.fit_title : R.string.label_wechat_sport;
    int wechatSportIconResId = isOverseas ? R.drawable.ic_fitness : R.drawable.wechat_main;

    mMainAdapter.addData(new MainItemInfo(wechatSportTitleResId, wechatSportIconResId, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The sport tile only opens while TransmitionClient reports a connection; otherwise it
        // shows a toast. The click is tracked in either case.
        if (TransmitionClient.getInstance().isConnected()) {
          WechatSportHelper.open(MainActivity.this);
        } else {
          Toast.makeText(MainActivity.this, R.string.connect_wear_first, Toast.LENGTH_SHORT).show();
        }
        CompanionTracker.getInstance().trackEvent("wechat_sport_entry");
      }
    }));
    //taxi
    mMainAdapter.addData(new MainItemInfo(R.string.magic_taxi, R.drawable.taxi_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.startActivity(new Intent(MainActivity.this, MagicActivity.class));
        CompanionTracker.getInstance().trackEvent("taxi_entry");
      }
    }));

    // Store and mirror tiles exist only outside overseas builds; elsewhere mStoreItem and
    // mTicMirrorItem stay null.
    if (!DeviceUtils.isOverseas(this)) {
      //store
      mStoreItem = new MainItemInfo(DeviceModelUtils.isAimokeModel(AppPrefs.getWearModel()) ? R.string.item_aimoke_store : R.string.item_wenwen_store, R.drawable.wenwenstore, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          intent.putExtra("url", DeviceModelUtils.isAimokeModel(AppPrefs.getWearModel())
            ? "https://shop-b.example"
            : "https://store.brand.example?utm_campaign=brand&utm_medium=main_activity&utm_source=android_companion");
          // Asks the browser screen to add the account cookie to this page.
          intent.putExtra("add_wwid_cookie", true);
          MainActivity.this.startActivity(intent);
          CompanionTracker.getInstance().trackEvent("wenwen_store_entry");
        }
      });
      //ticmirror
      mTicMirrorItem = new MainItemInfo(R.string.item_ticmirror, R.drawable.ticmirror, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          intent.putExtra("url",
              "https://auto.vendor.example/pages/setting/setting-companion?wwid_token=" + mAccountSettings.getToken());
          MainActivity.this.startActivity(intent);
          CompanionTracker.getInstance().trackEvent("ticmirror_entry");
        }
      });

      mMainAdapter.addData(mStoreItem);
      // The mirror tile is skipped for aimoke models, so help stays the last tile.
      if (!DeviceModelUtils.isAimokeModel(AppPrefs.getWearModel())) {
        //ticmirror can not be used in aimoke
        mMainAdapter.addData(mTicMirrorItem);
      }
    }
    mMainAdapter.addData(new MainItemInfo(R.string.item_help_center, R.drawable.help_main, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startHelpWeb();
        CompanionTracker.getInstance().trackEvent("help_entry");
      }
    }));
    // ticpay entrance
    mNfcItem = new MainItemInfo(R.string.label_tic_pay, R.drawable.ic_ticpay, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The payment center only opens while connected; otherwise it shows a short toast using
        // the application context.
        if (TransmitionClient.getInstance().isConnected()) {
          PaymentCenterActivity.start(MainActivity.this);
        } else {
          Toast.makeText(MainActivity.this.getApplicationContext(), R.string.ticpay_bluetooth_disconnected,
            Toast.LENGTH_SHORT).show();
        }
        CompanionTracker.getInstance().trackEvent("nfc_entry");
      }
    });
    // Inserts the payment tile at index 5 when the watch has NFC. It must run after the fixed
    // tiles exist so that index is valid.
    updateTicpayEntry();

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);
    // A three-column vertical grid; the decoration draws the divider lines using the block divider
    // colour and the gap dimension.
    GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
    layoutManager.setOrientation(GridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);

    recyclerView.addItemDecoration(new RecyclerViewItemDecoration(2, getResources().getColor(R.color.block_divider_color),
      1, getResources().getDimensionPixelSize(R.dimen.main_recycleview_item_line_gap)));
    recyclerView.setAdapter(mMainAdapter);

    // Which 3G page opens depends on the stored channel: "unicom" opens the native screen,
    // "yuanchuan" a fixed web page, and any other value a web page carrying the account token.
    mMy3gInfo = new MainItemInfo(R.string.item_3g_center, R.drawable.ic_3g, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String channel = AppPrefs.getChannel();
        if ("unicom".equals(channel)) {
          MainActivity.this.startActivity(new Intent(MainActivity.this, UnicomActivity.class));
        } else if ("yuanchuan".equals(channel)) {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          String url = "http://activities.vendor-cn.example/watch-partner/page/my-3g.html";
          intent.putExtra("url", url);
          intent.putExtra("can_goback", true);
          intent.putExtra("key_title", getString(R.string.item_3g_center));
          MainActivity.this.startActivity(intent);
        } else {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          String url = "https://watch-service.vendor.example/home?token=" + mAccountSettings.getToken();
          intent.putExtra("url", url);
          intent.putExtra("can_goback", true);
          intent.putExtra("key_title", getString(R.string.item_3g_center));
          MainActivity.this.startActivity(intent);
        }
        CompanionTracker.getInstance().trackEvent("3g_entry");
      }
    });
    // These calls need mMainAdapter, mMy3gInfo and the store items to exist, so they run last.
    update3gCenter();
    loadAccountInfoFromNetwork();
    loadPopAdImageFromNetwork();
    initHealthDataObserver();
    switchDevice();
  }

  private void checkBatteryOptimization() {
    // Runs from onResume, so the prompt disappears as soon as the user returns after exempting the
    // app from battery optimisation.
    if (BatteryOptimizeHelper.isIgnoringBatteryOptimizations(this)) {
      mBatteryOptimizeLayout.setVisibility(View.GONE);
    } else {
      mBatteryOptimizeLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBannerFetched(List<BannerResponse> bannerList) {
    mBannerList = bannerList;
    // The adapter returns POSITION_NONE for every page, so this notify rebuilds all pages from the
    // new list.
    if (mBannerAdapter != null) {
      mBannerAdapter.notifyDataSetChanged();
    }
  }

  private List<PopResponse> loadPopAdList() {
    // An empty stored list triggers a fetch (request type 2) and returns null. The receiver fills
    // mPopList and loads the image when "action_pop_ready" arrives.
    String popAds = AppPrefs.getPopList();
    List<PopResponse> list = null;
    if (TextUtils.isEmpty(popAds)) {
      CompanionApplication app = CompanionApplication.getInstance();
      app.appRequestQueue.add(FetchAdFactory.buildRequest(this, 2));
      IntentFilter filter = new IntentFilter("action_pop_ready");
      mPopSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
          String action = intent.getAction();
          if ("action_pop_ready".equals(action)) {
            //update pop list
            mPopList = parsePopList(AppPrefs.getPopList());
            LogManager2.logMessage(TAG, "fetch pop list success");
            loadPopAdImageFromNetwork();
          }
        }
      };
      //register broadcast.
      LocalBroadcastManager.getInstance(this).registerReceiver(mPopSyncReceiver, filter);
    } else {
      list = parsePopList(popAds);
    }
    return list;
  }

  private List<PopResponse> parsePopList(String jsonString) {
    // Parses the JSON array and sorts it with PopResponse's own ordering;
    // loadPopAdImageFromNetwork always takes the first entry.
    List<PopResponse> list = JSON.parseArray(jsonString, PopResponse.class);
    Collections.sort(list);
    return list;
  }

  private void update3gCenter() {
    String model = AppPrefs.getWearModel();
    // The 3G tile follows the model's telephony support and is inserted so that two tiles follow
    // it. For example, with 13 tiles it goes to index 11, and with 11 tiles to index 9.
    boolean is3GModel = TicwatchModels.supportTelephony(model);
    boolean contains3GEntry = mMainAdapter.contains(mMy3gInfo);
    if (is3GModel && !contains3GEntry) {
      mMainAdapter.insertData(mMainAdapter.getItemCount() - 2, mMy3gInfo);
    } else if (!is3GModel && contains3GEntry) {
      mMainAdapter.removeData(mMy3gInfo);
    }
  }

  private void updateTicpayEntry() {
    // Outside overseas builds the tile follows the stored NFC flag; overseas builds always remove
    // it.
    if (!DeviceUtils.isOverseas(this)) {
      boolean hasNfc = AppPrefs.hasNfcFeature();
      boolean contains = mMainAdapter.contains(mNfcItem);
      if (hasNfc && !contains) {
        mMainAdapter.insertData(TICPAY_CARD_ENTRY_POSITION, mNfcItem);
      } else if (!hasNfc && contains) {
        mMainAdapter.removeData(mNfcItem);
      }
    } else {
      mMainAdapter.removeData(mNfcItem);
    }
  }

  //init Toolbar info.
  private void initToolBar() {
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
    }
    // Seven taps in a row, each within interval (500 ms) of the previous one, open the debug
    // screen. For example, taps at 0, 300 and 700 ms count 1, 2, 3, while a gap of 600 ms resets
    // the count to 1. Because the test is count == 7, an eighth quick tap does not reopen it.
    mToolbar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //open the debug page by clicking 7 times quickly.
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime <= interval) {
          count++;
        } else {
          count = 1;
        }
        firstTime = secondTime;
        if (count == 7) {
          MainActivity.this.startActivity(new Intent(MainActivity.this, DebugActivity.class));
        }
      }
    });

    // A long press shows the channel from the app's manifest metadata together with the log
    // directory.
    mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        try {
          ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
          String channel = info.metaData.getString("UMENG_CHANNEL");
          Toast.makeText(getApplication(), channel + " : " +  LogManager2.getLogDir(), Toast.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        return true;
      }
    });
  }

  private void initHealthDataObserver() {
    // Binds to the health data observable; every update re-runs updateStep on the new values until
    // mRegistrationHub is cleared.
    mRegistrationHub.add(Bind.bind(HealthDataManager.getInstance().getDataObservable(), new ChangeListener<SparseArray<SportStatistic>>() {
      @Override
      public void update(DataObservable<SparseArray<SportStatistic>> observable, SparseArray<SportStatistic> values) {
        updateStep(values);
      }
    }));
  }

  private void updateStep(SparseArray<SportStatistic> values) {
    // Today's entry is keyed by the start-of-day time in seconds. The current millisecond time is
    // turned into seconds, rounded down to the day start, and used to look up the statistic; a
    // missing day shows 0.
    long currentTime = System.currentTimeMillis();
    int currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime);
    int startOfDaySeconds = CalendarUtils.getStartOfDaySeconds(currentSecond);
    SportStatistic statistic = values.get(startOfDaySeconds);
    int stepValue = statistic == null ? 0 : statistic.getValue(DataType.Step);
    mStepTv.setText(String.valueOf(stepValue));
  }

  public String getAppVersionName() {
    String version = DeviceUtils.getCleanVersionName();
    // An empty version name gives an empty label; otherwise "v" is prefixed, for example "1.2.3"
    // becomes "v1.2.3".
    return version.isEmpty() ? "" : "v" + version;
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // Back first closes an open drawer; only a second back exits the app through the application
    // object before the normal back handling.
    if (drawer.isDrawerVisible(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else {
      ((CompanionApplication)getApplication()).appExit();
      super.onBackPressed();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Connecting here leads to onConnected, which registers listeners and starts the first node
    // query.
    if (mApiClient != null) {
      mApiClient.connect();
    }
    // Re-enables pop-ups that onStop disabled, then refreshes the drawer header from the account
    // data.
    mPopUpManager.setActive(true);
    updateNickname();
    updateAvatar(mAccountSettings.getHeadUrl());
    AnalyticsReporter.onPageStart(this, getClass().getName());
    CompanionTracker.getInstance().trackPage(getClass().getName(), "page_start");
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogManager2.logMessage(TAG, "onResume: " + this);
    setDeviceName();
    updateAwStatus();
    // Shows the next queued pop-up each time the screen comes to the front.
    mPopUpManager.showNext(this, mUIHandler);
    // Asks the watch for its battery level; the reply comes back through onMessageReceived on the
    // same path.
    requestSyncBattery();
    checkBatteryOptimization();

    HealthDataSync.sync(this);
  }

  private void loadPopAdImageFromNetwork() {
    // A null list means no list has loaded yet; an empty list means nothing is left to show. In
    // both cases no ad task is queued.
    if (mPopList == null) {
      LogManager2.logMessage(TAG, "mPopList is null, perhaps none popup add or network delay");
      mCurrentPopAd = null;
    } else if (!mPopList.isEmpty()) {
      LogManager2.logMessage(TAG, "mPopList: " + mPopList.toString());
      mCurrentPopAd = mPopList.get(0);
      //prevent multi-popup
      List<AdStatus> statusList = JsonUtils.parseList(AppPrefs.getPopStatus(), AdStatus.class);
      if (statusList != null && statusList.size() > 0) {
        AdStatus findStatus = null;
        for (AdStatus sta : statusList) {
          if (sta.hashcode == mCurrentPopAd.hashCode()) {
            findStatus = sta;
            long diff = System.currentTimeMillis() - sta.time;
            if (diff < DateUtils.DAY_IN_MILLIS) {
              LogManager2.logMessage(TAG, "mCurrentPopAd is showned, ignore");
              mPopList.remove(mCurrentPopAd);
              saveOperationPopList();
              mCurrentPopAd = null;
              return;
            } else {
              LogManager2.logMessage(TAG, "mCurrentPopAd needs to be showned again");
            }
            break;
          }
        }
        // Preloading runs only when some shown-time records exist.
        ImageLoadUtil.preloadImages(mPopList);
        if (findStatus != null) {
          statusList.remove(findStatus);
          AppPrefs.savePopStatus(JsonUtils.toJson(statusList));
        }
      }
      if (mCurrentPopAd != null) {
        // The ad is queued only when its image is already cached; otherwise the image is loaded
        // now and the ad can only be queued on a later call.
        if (ImageLoadUtil.isImageCached(mCurrentPopAd)) {
          mPopUpManager.addTask(PopUpMananger.PopUpTask.AD);
        } else {
          ImageLoadUtil.loadImage(mCurrentPopAd);
        }
      }
    }
  }

  private void showBackendAds() {
    // Opens the ad screen with type 3 and the ad as JSON, records the view event, then removes the
    // ad from the pending list and adds its shown time so it is skipped for a day.
    if (mCurrentPopAd != null) {
      Intent intent = new Intent(this, PushAdActivity.class);
      intent.putExtra("type", 3);
      intent.putExtra("response", JsonUtils.toJson(mCurrentPopAd));
      startActivity(intent);
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      //banner pop event statistic.
      Properties extras = new Properties();
      extras.put("pop_view_event", mCurrentPopAd.id);
      extras.put("image_source_id", mCurrentPopAd.imageSourceId);
      EventTracker.getInstance().category("companion")
        .simple()
        .key("banner_pop_event")
        .extras(extras)
        .track();
      mPopList.remove(mCurrentPopAd);
      saveOperationPopList();
      List<AdStatus> statusList = JsonUtils.parseList(AppPrefs.getPopStatus(), AdStatus.class);
      if (statusList == null) {
        statusList = new ArrayList<>();
      }
      statusList.add(new AdStatus(mCurrentPopAd.hashCode(), System.currentTimeMillis()));
      AppPrefs.savePopStatus(JsonUtils.toJson(statusList));
    }
  }

  private void saveOperationPopList() {
    if (mPopList.isEmpty()) {
      // An empty list is stored as an empty string, so the next loadPopAdList treats it as missing
      // and fetches again.
      AppPrefs.savePopList("");
    } else {
      AppPrefs.savePopList(JsonUtils.toJson(mPopList));
    }
  }

  private void updateAwStatus() {
    if (!DeviceUtils.isOverseas(this)) {
      // The compat-mode check reads installed packages, so it runs in an AsyncTask outside
      // overseas builds.
      new CheckAwStatusTask().execute(this);
    }
  }

  @Override
  protected void onStop() {
    // Dialogs are closed and the pop-up manager is stopped so nothing shows while the screen is in
    // the background.
    if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
      mNotificationDialog.dismiss();
      mNotificationDialog = null;
    }
    if (mPushTextDialog != null && mPushTextDialog.isShowing()) {
      mPushTextDialog.dismiss();
      mPushTextDialog = null;
    }
    mPopUpManager.cancelAll();
    mPopUpManager.setActive(false);
    super.onStop();
    AnalyticsReporter.onPageEnd(this, getClass().getName());
    CompanionTracker.getInstance().trackPage(getClass().getName(), "page_stop");
  }

  @Override
  protected void onDestroy() {
    LogManager2.logMessage(TAG, "onDestroy: " + this);
    // Clears the health binding first so no step update reaches the views while the activity is
    // being torn down.
    mRegistrationHub.clear();
    mAccountSettings.unregisterListener(this);
    // unInitModel drops pending handler messages and sets mUIHandler to null before the listeners
    // and receivers below are removed.
    unInitModel();
    AccountManager.getInstance(this).unregisterListener(this);
    mPreference.unregisterOnSharedPreferenceChangeListener(this);
    MemoryLogger.log();
    DataEventDispatcher.removeReceiver(this);
    CompanionTracker.getInstance().trackPage(getClass().getName(), "page_destroy");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
    if (mBannerFetcher != null) {
      mBannerFetcher.unregister();
      mBannerFetcher = null;
    }
    if (mPopSyncReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mPopSyncReceiver);
      mPopSyncReceiver = null;
    }
    if (mFindWatchHelper != null) {
      mFindWatchHelper.release();
    }
    super.onDestroy();
  }

  private void unInitModel() {
    if (mUIHandler != null) {
      // Passing null removes every pending message and runnable, including the delayed pop-up and
      // menu re-enable tasks.
      mUIHandler.removeCallbacksAndMessages(null);
      mUIHandler = null;
    }
    if (mApiClient != null) {
      // Removes the node and message listeners added in onConnected before disconnecting the
      // client.
      SettingsStore.NODE_API.removeListener(mApiClient, this);
      SettingsStore.MESSAGE_API.removeListener(mApiClient, this);
      mApiClient.disconnect();
    }
  }

  /**
   * Counts taps on the version label and is never reset, so the fourth tap and every later tap
   * open the developer dialog.
   */
  int clickCount = 0;
  final int DEVELOP_CNT;

  // Asks whether to turn on developer mode.
  private void showDevConfirmDialog() {
    // Writes the chosen developer mode and shows or hides the advanced settings item at once; the
    // preference change also reaches invalidateNavigationMenu.
    new AlertDialog.Builder(this)
      .setMessage(R.string.develop_message)
      .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          AppPrefs.setDevelopMode(MainActivity.this, true);
          mNavigationView.getMenu().findItem(R.id.more_setting).setVisible(true);
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          AppPrefs.setDevelopMode(MainActivity.this, false);
          mNavigationView.getMenu().findItem(R.id.more_setting).setVisible(false);
        }
      })
      .show();
  }

  private void showVpaDialog() {
    long wearVersionNumber = AppPrefs.getWearVersionNumber();
    LogManager2.logMessage(TAG, "vpaDialog: wearVersionNumber is " + wearVersionNumber);
    final ConfirmDialog dialog = new ConfirmDialog(this);
    // Watch builds above 415000 get a download prompt for the companion app; older ones only get a
    // single-button message to update the watch first.
    if (wearVersionNumber > 415000L) {
      dialog.setTitle(getString(R.string.vpa_download_upgrade_text));
      dialog.setButtons(getString(R.string.vpa_download_cancel), getString(R.string.vpa_download_go_to_download));
      dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel() {
          dialog.dismiss();
        }

        @Override
        public void onSubmit() {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          String url = "http://mushroom.vendor-cn.example/api/download?app=assistant_app&channel=release&version=latest&utm_source=wechat";
          intent.putExtra("url", url);
          intent.putExtra("can_goback", false);
          startActivity(intent);
          dialog.dismiss();
        }
      });
    } else {
      dialog.setMessage((CharSequence) getString(R.string.vpa_download_upgrade_watch_text));
      dialog.setSingleButton(getString(R.string.vpa_download_confirm));
      dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSubmit() {
          dialog.dismiss();
        }
      });
    }
    dialog.show();
  }

  //menu item: pair new device and cancel to pair.
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    mDisConnectMenuItem = menu.findItem(R.id.disconnect_device);
    // Applies the enabled state saved by setTvBtDisClickable, since the connection may have been
    // reported before the menu existed.
    mDisConnectMenuItem.setEnabled(mDisConnectMenuItemEnable);
    mFindWatchMenuItem = menu.findItem(R.id.find_watch);
    mFindWatchMenuItem.setEnabled(mDisConnectMenuItemEnable);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandle = true;
    if (item.getItemId() == R.id.pair_new_device) {
      Intent intent = new Intent(this, ScanQrActivity.class);
      intent.putExtra("logout", false);
      startActivity(intent);
      CompanionTracker.getInstance().trackEvent("pair_device");
    } else if (item.getItemId() == R.id.disconnect_device) {
      // Marks the disconnect as user-initiated before asking the connection API to disconnect;
      // only a successful result shows the notification and disables the menu items.
      DataLayerListenerService.sDisconnectByUser.set(true);
      SettingsStore.CONNECTION_API.disconnect(mApiClient).setResultCallback(new ResultCallback<com.torsazo.android.common.api.Status>() {
        @Override
        public void onResult(com.torsazo.android.common.api.Status status) {
          if (status != null && status.isSuccess()) {
            BluetoothNotifier.showNotification(2, null);
            setTvBtDisClickable(false);
          }
        }
      });
      CompanionTracker.getInstance().trackEvent("disable_connection");
    } else if (item.getItemId() == R.id.find_watch) {
      // FindWatchHelper gets the handler and MSG_DISMISS_FIND_DIALOG so UIHandler can close its
      // dialog through mFindWatchHelper.
      mFindWatchHelper.start(mUIHandler, MSG_DISMISS_FIND_DIALOG);
    } else {
      isHandle = super.onOptionsItemSelected(item);
    }

    return isHandle;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.header_layout) {
      AccountHomeActivity.start(this);
      mDrawerLayout.closeDrawer(Gravity.START);
      CompanionTracker.getInstance().trackEvent("profile_entry");
    } else if (id == R.id.version_tv) {
      clickCount++;
      if (clickCount >= DEVELOP_CNT) {
        showDevConfirmDialog();
      }
    } else if (id == R.id.disconnect_layout) {
      // With no paired address the ball opens QR pairing; with one it opens setup for that address
      // to reconnect.
      String address = AppPrefs.getPairedDeviceAddress(getBaseContext());
      if (TextUtils.isEmpty(address)) {
        Intent intent = new Intent(this, ScanQrActivity.class);
        intent.putExtra("logout", false);
        startActivity(intent);
      } else {
        Intent intent = new Intent(this, SetupActivity.class);
        intent.putExtra("pair_new_device", false);
        intent.putExtra("pair_device_address", address);
        startActivity(intent);
      }
    } else if (id == R.id.btn_authorized) {
      // Opens the notification listener settings. When access is turned on, the activity is
      // brought back to the front and the pop-up queue resumes after 3 seconds.
      mNotificationUtil.openSettings(this, new NotificationUtil.OnNotificationChangedListener() {
        @Override
        public void onNotificationChanged(boolean isEnable) {
          if (isEnable) {
            moveToFront();
            mPopUpManager.setPopUpShowing(false);
            //resume pop-ups after returning
            if (mUIHandler != null) {
              mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  mPopUpManager.showNext(MainActivity.this, mUIHandler);
                }
              }, 3000);
            }
          }
        }
      });
      // Independently of the settings result, hides the authorise overlay, clears the showing
      // flag, schedules the next pop-up in 3 seconds and shows the drawer that
      // showNotificationSettings hid.
      mAuthorizeView.setVisibility(View.GONE);
      mPopUpManager.setPopUpShowing(false);
      mUIHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mPopUpManager.showNext(MainActivity.this, mUIHandler);
        }
      }, 3000);
      mDrawerLayout.setVisibility(View.VISIBLE);
    } else if (id == R.id.cloud_sync_view) {
      startActivity(new Intent(this, CloudSyncActivity.class));
    } else if (id == R.id.layout_battery_optimize) {
      startActivity(new Intent(this, BatteryOptimizeActivity.class));
      CompanionTracker.getInstance().trackEvent("enter_battery_optimize");
    } else if (id == R.id.layout_download_vpa) {
      showVpaDialog();
    } else if (id == R.id.ic_close) {
      // Closing the banner stores the time, so initView keeps it hidden for the next day.
      mVpaDownloadLayout.setVisibility(View.GONE);
      AppPrefs.setVpaCloseTime(System.currentTimeMillis());
    }
  }

  private void updateConnectionStatus() {
    // Redraws the header from STATUS. Bluetooth shows the connected view; disconnected and cloud
    // both show the disconnect ball, and cloud also shows the sync view and moves the ball to
    // another top margin.
    if (STATUS == STATUS_BT_CONNECTED) {
      mConnectedView.setVisibility(View.VISIBLE);
      mDisconnectedView.setVisibility(View.GONE);
      mCouldConnectedView.setVisibility(View.GONE);
      // Hide battery and steps for a Ticwatch 1 below the minimum wear version.
      if (AppPrefs.getWearVersionNumber() < WearVersions.MIN_BATTERY_STEP_VERSION
        && TicwatchModels.isTicwatch1(AppPrefs.getWearModel())) {
        mBatteryView.setVisibility(View.GONE);
        mStepView.setVisibility(View.GONE);
      } else {
        mBatteryView.setVisibility(View.VISIBLE);
        mStepView.setVisibility(View.VISIBLE);
      }
    } else if (STATUS == STATUS_DISCONNECTED) {
      mConnectedView.setVisibility(View.GONE);
      mDisconnectedView.setVisibility(View.VISIBLE);
      mCouldConnectedView.setVisibility(View.GONE);
      TextView disconnectTitle = (TextView) findViewById(R.id.disconnect_title);
      TextView disconnectContent = (TextView) findViewById(R.id.disconnect_content);
      String address = AppPrefs.getPairedDeviceAddress(getBaseContext());
      // A stored paired address means reconnect wording at normal size; none means pairing wording
      // at the smaller size.
      if (!TextUtils.isEmpty(address)) {
        disconnectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
          R.dimen.main_activity_text_size_connect_state_normal));
        disconnectTitle.setText(R.string.disconnect_text);
        disconnectContent.setText(R.string.click_reconnect_text);
      } else {
        disconnectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
          R.dimen.main_activity_text_size_connect_state_small));
        disconnectTitle.setText(R.string.btn_pair_new_device);
        disconnectContent.setText(R.string.click_connect_text);
      }
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDisconnectedBall.getLayoutParams();
      params.topMargin = getResources().getDimensionPixelSize(R.dimen.disconnect_ball_margin_top_normal);
      mDisconnectedBall.setLayoutParams(params);
    } else if (STATUS == STATUS_CLOUD_CONNECTED) {
      mConnectedView.setVisibility(View.GONE);
      mDisconnectedView.setVisibility(View.VISIBLE);
      mCouldConnectedView.setVisibility(View.VISIBLE);
      TextView disconnectTitle = (TextView) findViewById(R.id.disconnect_title);
      TextView disconnectContent = (TextView) findViewById(R.id.disconnect_content);
      String address = AppPrefs.getPairedDeviceAddress(getBaseContext());
      if (!TextUtils.isEmpty(address)) {
        disconnectTitle.setText(R.string.disconnect_text);
        disconnectContent.setText(R.string.click_reconnect_text);
      } else {
        disconnectTitle.setText(R.string.btn_pair_new_device);
        disconnectContent.setText(R.string.click_connect_text);
      }
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDisconnectedBall.getLayoutParams();
      params.topMargin = getResources().getDimensionPixelSize(R.dimen.disconnect_ball_margin_top_cloud_sync);
      mDisconnectedBall.setLayoutParams(params);
    }
  }

  private void handleBtConnected() {
    // A Bluetooth link enables app sync and the disconnect items, requests the battery level and
    // checks that the notification service is running.
    requestSyncBattery();
    mNavigationView.getMenu().findItem(R.id.sync_app).setEnabled(true);
    setTvBtDisClickable(true);
    STATUS = STATUS_BT_CONNECTED;
    checkNServiceStatus();
  }

  private void handleCloudConnected() {
    STATUS = STATUS_CLOUD_CONNECTED;
    checkNServiceStatus();
  }

  private void handleDisConnected() {
    // Disconnecting disables app sync and the disconnect and find items; the notification service
    // check is skipped.
    mNavigationView.getMenu().findItem(R.id.sync_app).setEnabled(false);
    setTvBtDisClickable(false);
    STATUS = STATUS_DISCONNECTED;
  }

  private void checkNServiceStatus() {
    boolean isTrigger = CompanionApplication.isTriggeringNService();
    LogManager2.logMessage(TAG, "checkNServiceStatus isTrigger = " + isTrigger + ", isBind = " + NService.sBinded);
    // When the application reports that the notification service is not being triggered, the
    // service-unavailable flow may start.
    if (!isTrigger) {
      showNServiceUnavailableDialog();
    }
  }

  private void setTvBtDisClickable(boolean flag) {
    mDisConnectMenuItemEnable = flag;
    if (mDisConnectMenuItem != null) {
      mDisConnectMenuItem.setEnabled(flag);
    }
    if (mFindWatchMenuItem != null) {
      mFindWatchMenuItem.setEnabled(flag);
    }
  }

  private void switchDevice() {
    // Only outside overseas builds, where the store and mirror tiles exist.
    if (!DeviceUtils.isOverseas(this)) {
      String model = AppPrefs.getWearModel();
      // For aimoke models: hide the slogan and referral item, rename the store tile and remove the
      // mirror tile.
      if (DeviceModelUtils.isAimokeModel(model)) {
        mSloganBg.setVisibility(View.GONE);
        mNavigationView.getMenu().findItem(R.id.referral_bonus).setVisible(false);
        mStoreItem.titleResId = R.string.item_aimoke_store;
        // Refreshes the item second from the end as the store tile.
        mMainAdapter.notifyItemChanged(mMainAdapter.getItemCount() - 2);
        mMainAdapter.removeData(mTicMirrorItem);
      } else {
        // For other models, restore the slogan and referral item, rename the store tile and
        // reinsert the mirror tile before the last tile, which is help.
        mSloganBg.setVisibility(View.VISIBLE);
        mNavigationView.getMenu().findItem(R.id.referral_bonus).setVisible(true);
        mStoreItem.titleResId = R.string.item_wenwen_store;
        // Refreshes the store tile at its own position.
        mMainAdapter.notifyItemChanged(mMainAdapter.mData.indexOf(mStoreItem));
        if (!mMainAdapter.contains(mTicMirrorItem)) {
          mMainAdapter.insertData(mMainAdapter.getItemCount() - 1, mTicMirrorItem);
        }
      }
    }
  }

  //set watch device name.
  private void setDeviceName() {
    String deviceName = AppPrefs.getDeviceName();
    // An empty stored name shows the waiting placeholder.
    if (!TextUtils.isEmpty(deviceName)) {
      mDeviceNameTv.setText(deviceName);
    } else {
      mDeviceNameTv.setText(getResources().getString(R.string.device_wait));
    }
  }

  private void moveToFront() {
    Intent _intent = new Intent();
    _intent.setClass(this, MainActivity.class);
    // CLEAR_TOP with NEW_TASK brings the existing instance back from the settings screen instead
    // of stacking a new one.
    _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(_intent);
  }

  private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torsazo.companion.ACTION_TRIGGER_NSERVICE".equals(action)) {
        LogManager2.logMessage(TAG, "onReceive STATUS = " + STATUS
          + ", isBind = " + NService.sBinded);
        // The trigger broadcast only leads to the dialog while a watch is connected over Bluetooth
        // or cloud.
        if (STATUS == STATUS_BT_CONNECTED
          || STATUS == STATUS_CLOUD_CONNECTED) {
          showNServiceUnavailableDialog();
        }
      }
    }
  };
  private ConfirmDialog mNotificationDialog;

  private void showNServiceUnavailableDialog() {
    // Acts only when the notification service is unbound and the pop-up manager allows another
    // pop-up. Missing listener access shows the authorise overlay; otherwise a confirm dialog is
    // built once and reused.
    if (!NService.sBinded && mPopUpManager.canShowPopUp()) {
      if (!mNotificationUtil.isListenerEnabled()) {
        showNotificationSettings();
        // Marks a pop-up as showing so queued pop-ups wait until the overlay is dismissed in
        // onClick.
        mPopUpManager.setPopUpShowing(true);
      } else {
        if (mNotificationDialog == null) {
          mNotificationDialog = new ConfirmDialog(this);
          Spanned title = Html.fromHtml(getString(R.string.noti_service_error_title));
          Spanned msg = Html.fromHtml(getString(R.string.noti_service_unavailable_msg));
          mNotificationDialog.setContent(title, msg);
          mNotificationDialog.setButtons(getResources().getString(R.string.dialog_optimise_cancel), getResources().getString(R.string.noti_service_setting));
          mNotificationDialog.setCanceledOnTouchOutside(false);
          mNotificationDialog.setCancelable(true);
          mNotificationDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
              mNotificationDialog.dismiss();
              showNotificationHelpPage();
              mPopUpManager.setPopUpShowing(false);
            }

            @Override
            public void onCancel() {
              mNotificationDialog.dismiss();
              mPopUpManager.setPopUpShowing(false);
            }
          });
        }

        // Skips show when the dialog is already up, so repeated broadcasts do not stack it or
        // re-set the flag.
        if (!mNotificationDialog.isShowing()) {
          mNotificationDialog.show();
          mPopUpManager.setPopUpShowing(true);
        }
      }
    }
  }

  private void showNotificationHelpPage() {
    Intent intent = new Intent(this, BrowserActivity.class);
    String url = "https://activities.vendor.example/watch-help2/page/v4/help-protection-android.html?system=android";
    intent.putExtra("url", url);
    intent.putExtra("can_goback", true);
    intent.putExtra("key_title", getString(R.string.title_help_center));
    startActivity(intent);
  }

  private void showNotificationSettings() {
    // hide navigation bar
    if (mDrawerLayout != null && mDrawerLayout.getVisibility() == View.VISIBLE) {
      mDrawerLayout.setVisibility(View.GONE);
    }
    // The stub is inflated on first use; later calls just make the inflated view visible again.
    if (mAuthorizeView == null) {
      ViewStub stub = (ViewStub) findViewById(R.id.layout_guide_authorized);
      if (stub != null) {
        mAuthorizeView = stub.inflate();
        mAuthorizeView.findViewById(R.id.btn_authorized).setOnClickListener(this);
      }
    } else {
      mAuthorizeView.setVisibility(View.VISIBLE);
    }
  }

  //Navigation Drawer item click listener.
  @Override
  public boolean onNavigationItemSelected(final MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.sync_app) {
      // Requests the app list, then disables the item for 10 seconds so repeated taps do not send
      // more requests.
      AppListSyncReceiver.getInstance().requestAppList();
      item.setEnabled(false);
      Toast.makeText(this, R.string.sync_app_ing, Toast.LENGTH_SHORT).show();
      mUIHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          item.setEnabled(true);
        }
      }, 10000);
      CompanionTracker.getInstance().trackEvent("sync_app");
    } else if (id == R.id.aw_compat) {
      // While the compat check is still running, a progress dialog is shown and the item is
      // disabled. CheckAwStatusTask.onPostExecute sees the disabled item, opens the page and
      // enables it again.
      if (!mIsCheckingAwMode) {
        openAwPage();
        CompanionTracker.getInstance().trackEvent("enter_aw_page");
      } else {
        showCheckAwProgress();
        item.setEnabled(false);
      }
      CompanionTracker.getInstance().trackEvent("aw_mode_entry");
    } else if (id == R.id.more_setting) {
      startActivity(new Intent(this, AdvanceSettingActivity.class));
      CompanionTracker.getInstance().trackEvent("advance_setting_entry");
    } else if (id == R.id.check_update) {
      if (NetworkUtils2.isNetworkAvailable(getApplicationContext())) {
        // Shows a progress dialog before the OTA check; a MSG_DISMISS_UPDATING_DIALOG message to
        // mUIHandler closes it.
        showUpgradingDialog();
        OtaUpdateManager.getInstance().checkUpdate(mUIHandler, true);
      } else {
        Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
      }
      CompanionTracker.getInstance().trackEvent("check_update");
    } else if (id == R.id.call_help) {
      startHelpWeb();
      CompanionTracker.getInstance().trackEvent("feedback_entry");
    } else if (id == R.id.referral_bonus) {
      CompanionTracker.getInstance().trackEvent("referral_bonus_entry");
      Intent intent = new Intent(this, BrowserActivity.class);
      boolean isOverseas = DeviceUtils.isOverseas(this);
      // The referral page and its query parameters depend on the region; only overseas builds also
      // pass a separate share page.
      String url = isOverseas
        ? "http://wechat-platform.vendor-cn.example/referral/index_en.html?utm_campaign=referral&utm_medium=android&utm_source=companion_android&referral_code="
          + mAccountSettings.getReferralCode()
        : "http://wechat-platform.vendor-cn.example/referral/index.html?wwid=" + mAccountSettings.getWwid()
          + "&referral_code=" + mAccountSettings.getReferralCode();
      intent.putExtra("url", url);
      if (isOverseas) {
        String shareUrl = "https://en.brand.example/pages/share-referral?utm_source=companion&referral_code="
          + mAccountSettings.getReferralCode();
        intent.putExtra("key_extra_share_url", shareUrl);
      }
      startActivity(intent);
      // Opening the referral page clears both red dots and the stored flag.
      mToolBarRedPoint.setVisibility(View.GONE);
      mMenuRedPoint.setVisibility(View.GONE);
      AppPrefs.setReferralRedPoint(false);
    } else if (id == R.id.about_ticwear) {
      startActivity(new Intent(this, AboutActivity.class));
      CompanionTracker.getInstance().trackEvent("about_ticwear_entry");
    }
    // Every selection ends by closing the drawer and reports itself as handled.
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(Gravity.START);
    return true;
  }

  private void startHelpWeb() {
    Intent intent = new Intent(this, BrowserActivity.class);
    StringBuilder sb = new StringBuilder();
    if (DeviceUtils.isOverseas(this)) {
      // Overseas help pages use a locale path segment, "tw" for a Taiwan locale and "en"
      // otherwise.
      String locale = DeviceUtils.isTaiwanLocale() ? LOCALE_TW : LOCALE_EN;
      sb.append(String.format("https://activities.vendor.example/watch-help2/%s/page/help-android.html", locale));
    } else {
      sb.append("https://activities.vendor.example/watch-help2/page/help-android.html");
    }
    String versionName = "";
    int versionCode = 0;
    // If package info cannot be read, versionName stays empty and versionCode 0, and they are
    // still appended.
    try {
      PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      versionName = info.versionName;
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // can't reach
    }
    String versionType = String.valueOf(WatchInfoUtils.getVersionType(versionName));
    // Appends the app version name, its derived type, the version code and the channel as query
    // parameters.
    sb.append("?versionName=").append(versionName)
      .append("&versionType=").append(versionType)
      .append("&versionCode=").append(versionCode)
      .append("&ticwatch_channel=").append(AppPrefs.getChannel());
    intent.putExtra("url", sb.toString());
    intent.putExtra("can_goback", true);
    intent.putExtra("key_title", getString(R.string.title_help_center));
    intent.putExtra("key_show_share", true);
    startActivity(intent);
  }

  //////////////navigation header view//////////////////
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    // Dispatches on the changed key: avatar and nickname refresh the header; device ID and wear
    // version redraw the connection view; the device name refreshes the tiles and menu; develop
    // mode refreshes the menu; and the NFC flag refreshes the payment tile.
    if ("key_head_url".equals(s)) {
      updateAvatar(mAccountSettings.getHeadUrl());
    } else if ("key_nick_name".equals(s)) {
      updateNickname();
    } else if ("key_device_id".equals(s)) {
      updateConnectionStatus();
    } else if ("bluetooth_device_name".equals(s)) {
      setDeviceName();
      update3gCenter();
      invalidateNavigationMenu();
      switchDevice();
    } else if ("wear_version_number".equals(s)) {
      updateConnectionStatus();
    } else if ("develop_mode".equals(s)) {
      invalidateNavigationMenu();
    } else if ("wear_has_nfc_feature".equals(s)) {
      updateTicpayEntry();
    }
  }

  private ProgressDialog mUpgradingDialog;

  private void showUpgradingDialog() {
    // Closes any previous progress dialog so only one is open. The new one is indeterminate and
    // cancelable.
    if (mUpgradingDialog != null) {
      mUpgradingDialog.dismiss();
    }
    mUpgradingDialog = ProgressDialog.show(this, null, getResources().getString(R.string.ota_updating), true, true);
  }

  private void dismissUpgradingDialog() {
    if (mUpgradingDialog != null) {
      mUpgradingDialog.dismiss();
      mUpgradingDialog = null;
    }
  }

  private void loadAccountInfoFromNetwork() {
    // Builds the account request from the session ID, phone ID and watch ID.
    GetAccountInfoRequestBean bean = new GetAccountInfoRequestBean();
    bean.setSessionId(mAccountSettings.getAccountInfo().getSessionId());
    bean.setPhoneId(DeviceIdProvider.getPhoneId(this));
    bean.setWatchId(AppPrefs.getWatchId(this));

    RestApiManager.sendRequest(this, bean, new ApiRequest.ApiCallback<LoginResponseBean>() {
      @Override
      public void onResponse(LoginResponseBean response, boolean memoryCache) {
        // Only responses whose memoryCache flag is true are applied; errors are ignored.
        if (memoryCache) {
          // A successful result is saved and the header refreshed; an expired session clears the
          // account and shows a toast.
          if (response.isSuccess() && response.getResult() != null) {
            AccountInfo accountInfo = AccountInfo.parseFrom(response.getResult());
            AccountUtils.saveAccountInfo(MainActivity.this, accountInfo);
            updateAvatar(mAccountSettings.getHeadUrl());
            updateNickname();
          } else if (response.isExpired()) {
            AccountUtils.clearAccount(MainActivity.this);
            Toast.makeText(getApplicationContext(), R.string.account_expired, Toast.LENGTH_SHORT).show();
          }
        }
      }

      @Override
      public void onError(VolleyError volleyError, boolean memoryCache) {
      }
    });
  }

  private void updateNickname() {
    AccountInfo information = mAccountSettings.getAccountInfo();
    mAccountTv.setText(AccountUtils.getDisplayName(information));
  }

  private void updateAvatar(String headUrl) {
    // Glide cannot start a load for a destroyed activity, so this callback, which may arrive late,
    // returns early.
    if (isFinishing() || isDestroyed()) {
      return;
    }
    if (!TextUtils.isEmpty(headUrl)) {
      // Loads the avatar cropped to a circle, with the default head shown while loading; an empty
      // URL shows the default directly.
      Glide.with(this).load(headUrl).placeholder(R.drawable.ic_head_big)
        .transform(new BitmapTransformation[]{new CircleTransform(this)}).into(mUserPic);
    } else {
      mUserPic.setImageResource(R.drawable.ic_head_big);
    }
  }
  ///////////handle connect status//////////////////////

  private void setInitStatus() {
    LogManager2.logMessage(TAG, "setInitStatus");
    // Raised before the query. If a peer callback arrives first it clears the flag, and this
    // result is then ignored.
    mBegingGettingNodes = true;
    SettingsStore.NODE_API.getConnectedNodes(mApiClient).setResultCallback(new ResultCallback<NodeApi.ConnectedResult>() {
      @Override
      public void onResult(NodeApi.ConnectedResult result) {
        // Checks the flag under mLock so a peer callback cannot clear it between the check and the
        // message post.
        synchronized (mLock) {
          if (mBegingGettingNodes) {
            // A failed result, or a handler already cleared by unInitModel, leaves the current
            // status unchanged.
            if (result == null || !result.getStatus().isSuccess() || mUIHandler == null) {
              LogManager2.logMessage(TAG, "GetConnectedNodeResult is not success or handler is null.");
              return;
            }
            if (!result.getNodes().isEmpty()) {
              LogManager2.logFormatted(TAG, "GetConnectedNodeResult connected, status = %s", STATUS);
              // Only the first connected node decides the state: nearby means Bluetooth, otherwise
              // cloud. An empty list means disconnected.
              if (result.getNodes().get(0).isNearby()) {
                mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
              } else {
                mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
              }
            } else {
              LogManager2.logFormatted(TAG, "GetConnectedNodeResult disconnected, status = %s", STATUS);
              mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
            }
          }
        }
      }
    });
  }

  private void requestSyncBattery() {
    //query battery.
    TransmitionClient client = TransmitionClient.getInstance();
    // The empty payload is a request; the reply uses the same path and is handled in
    // onMessageReceived.
    client.sendMessage("/companion/sync_wear_battery", new byte[0]);
  }

  @Override
  public void onConnected(Bundle bundle) {
    LogManager2.logMessage(TAG, "onConnected: " + this);
    // Listeners are added only after the client connects; unInitModel removes them.
    SettingsStore.NODE_API.addListener(mApiClient, this);
    SettingsStore.MESSAGE_API.addListener(mApiClient, this);
    setDeviceName();
    setInitStatus();
    update3gCenter();
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public boolean canHandleDataEvent(Uri uri) {
    return false;
  }

  @Override
  public void handleDataEvent(DataEvent dataEvent) {

  }

  @Override
  public void onPeerConnected(Node node) {
    LogManager2.logMessage(TAG, "onPeerConnected " + Thread.currentThread().getName());
    synchronized (mLock) {
      // A live peer event replaces any pending node query result by clearing the flag under the
      // shared lock.
      mBegingGettingNodes = false;
    }
    if (node.isNearby()) {
      mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
    } else {
      mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
    }
  }

  @Override
  public void onPeerDisconnected(Node node) {
    LogManager2.logMessage(TAG, "onPeerDisconnected");
    synchronized (mLock) {
      mBegingGettingNodes = false;
    }
    mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    final String path = messageEvent.getPath();
    // The payload is decoded with the platform default charset and shown as the battery text.
    final String data = new String(messageEvent.getData());
    if ("/companion/sync_wear_battery".equals(path)) {
      LogManager2.logMessage(TAG, "onMessageReceived: " + path + ", data: " + data);
      // The text update is posted through mUIHandler so it runs on the handler's thread.
      mUIHandler.post(new Runnable() {
        @Override
        public void run() {
          mBatteryTv.setText(data);
        }
      });
    }
  }

  /**
   * Holds the activity only weakly so queued messages do not keep it alive; messages arriving
   * after it is collected are dropped.
   */
  static class UIHandler extends Handler {

    private WeakReference<MainActivity> mReference;

    public UIHandler(MainActivity activity) {
      super();
      mReference = new WeakReference<MainActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      MainActivity activity = mReference.get();
      if (activity == null) {
        return;
      }
      LogManager2.logMessage(TAG, "handleMessage " + msg.what);
      switch (msg.what) {
        // Each connection message first updates STATUS and the menu items, then redraws the header
        // from the new STATUS.
        case MSG_BT_CONNECTED:
          activity.handleBtConnected();
          activity.updateConnectionStatus();
          break;
        case MSG_CLOUD_CONNECTED:
          activity.handleCloudConnected();
          activity.updateConnectionStatus();
          break;
        case MSG_DISCONNECTED:
          activity.handleDisConnected();
          activity.updateConnectionStatus();
          break;
        case MSG_DISMISS_UPDATING_DIALOG:
          activity.dismissUpgradingDialog();
          break;
        case MSG_UPDATE_HEADER:
          activity.updateConnectionStatus();
          break;
        // pop-ups show dialog.
        case MSG_SHOW_BACKENDS_AD:
          activity.showBackendAds();
          break;
        case MSG_DISMISS_FIND_DIALOG:
          if (activity.mFindWatchHelper != null) {
            activity.mFindWatchHelper.dismiss();
          }
          break;
      }
    }
  }

  //show progress while checking aw availability
  public void showCheckAwProgress() {
    // Indeterminate and not closable by touching outside; dismissCheckAwProgress closes it when
    // the check finishes or is cancelled.
    mDialog = new ProgressDialog(this);
    mDialog.setIndeterminate(true);
    String title = getString(R.string.aw_checking_message);
    mDialog.setMessage(title);
    mDialog.setCanceledOnTouchOutside(false);
    mDialog.show();
  }

  public void dismissCheckAwProgress() {
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
  }

  private void openAwPage() {
    startActivity(new Intent(this, mAwMode ? AwSuccessActivity.class: AwWarningActivity.class));
  }

  private void invalidateNavigationMenu() {
    // Hides the advanced settings item unless developer mode is on; it never makes the item
    // visible itself.
    if (!AppPrefs.isDevelopMode(this)) {
      MenuItem moreItem = mNavigationView.getMenu().findItem(R.id.more_setting);
      moreItem.setVisible(false);
    }
    //set AwMode menu visible
    String model = AppPrefs.getWearModel();
    // The compat item shows only for models that the model check accepts and only outside overseas
    // builds.
    boolean isVisible = TicwatchModels.isTicwatch(model) && !DeviceUtils.isOverseas(this);
    LogManager2.logMessage(TAG, "invalidateNavigationMenu wearModel " + model + ", " + isVisible);
    mNavigationView.getMenu().findItem(R.id.aw_compat).setVisible(isVisible);
    //ota
    if (DeviceUtils.isIntlBuild()) {
      mNavigationView.getMenu().findItem(R.id.check_update).setVisible(true);
    }
  }

  private void checkBindAlipay() {
    // Queries the payment binding state; a successful reply that is not yet open launches the bind
    // screen without a transition animation. Errors are ignored.
    AlipayHelper.queryBindStatus(this, new ApiRequest.ApiCallback<CheckBindPaymentResponse>() {
      @Override
      public void onResponse(CheckBindPaymentResponse response, boolean memoryCache) {
        if (response.isSuccess()) {
          if (!response.isOpen) {
            Intent intent = new Intent(MainActivity.this, BindAlipayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MainActivity.this.startActivity(intent);
          }
        }
      }

      @Override
      public void onError(VolleyError volleyError, boolean memoryCache) {

      }
    });
  }

  static class MainViewHolder extends RecyclerView.ViewHolder {
    View mContainer;
    TextView mTitleTv;
    ImageView mIconIv;

    public MainViewHolder(View view) {
      super(view);
      mContainer = view;
      mTitleTv = (TextView) view.findViewById(R.id.title_tv);
      mIconIv = (ImageView) view.findViewById(R.id.icon_iv);
    }
  }

  /**
   * One grid tile: a title string resource, an icon resource and a click handler. equals is not
   * overridden, so tiles are matched by reference.
   */
  class MainItemInfo {
    View.OnClickListener onClickListener;
    int titleResId;
    int iconResId;

    public MainItemInfo(int titleResId, int iconResId, View.OnClickListener onClickListener) {
      this.titleResId = titleResId;
      this.iconResId = iconResId;
      this.onClickListener = onClickListener;
    }
  }

  class MainItemAdapter extends RecyclerView.Adapter<MainViewHolder> {
    /**
     * Shared with switchDevice, which reads it directly to find the store tile's index.
     */
    private List<MainItemInfo> mData = new ArrayList<>();

    public void setData(List<MainItemInfo> data) {
      mData.clear();
      if (data != null) {
        mData.addAll(data);
      }
      notifyDataSetChanged();
    }

    public void addData(MainItemInfo info) {
      mData.add(info);
      notifyItemInserted(mData.size() - 1);
    }

    /**
     * After inserting, the tiles from the insert point onward are rebound, because their positions
     * shifted.
     */
    public void insertData(int position, MainItemInfo info) {
      mData.add(position, info);
      notifyItemInserted(position);
      notifyItemRangeChanged(position, mData.size() - position);
    }

    /**
     * Removing a tile that is not present leaves the list unchanged, but still refreshes every
     * tile.
     */
    public void removeData(MainItemInfo info) {
      mData.remove(info);
      notifyDataSetChanged();
    }

    public boolean contains(MainItemInfo info) {
      return mData.contains(info);
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid_item, parent, false);
      return new MainViewHolder(container);
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {
      // Binding sets the tile's click handler, its title text and its icon from the entry at this
      // position.
      holder.mContainer.setOnClickListener(mData.get(position).onClickListener);
      holder.mTitleTv.setText(getString(mData.get(position).titleResId));
      holder.mIconIv.setImageResource(mData.get(position).iconResId);
    }

    @Override
    public int getItemCount() {
      return mData.size();
    }
  }

  class CheckAwStatusTask extends AsyncTask<Context, Void, Boolean> {
    private CheckAwStatusTask() {
    }

    @Override
    protected Boolean doInBackground(Context... params) {
      PackageManager pm = params[0].getPackageManager();
      String[] awPkgs = AwDownloadActivity.getAwPackages(params[0]);
      for (String pkg : awPkgs) {
        boolean installed = AwDownloadActivity.isAvailable(pm, pkg);
        if (!installed) {
          return false;
        }
      }
      return PackageUpdateService.isCompatModeEnabled();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mIsCheckingAwMode = true;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      dismissCheckAwProgress();
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      mIsCheckingAwMode = false;
      mAwMode = result;
      dismissCheckAwProgress();
      MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.aw_compat);
      // A disabled menu item means the user tapped it during the check, so the page opens now with
      // the fresh result and the item is enabled again.
      if (!menuItem.isEnabled()) {
        openAwPage();
        menuItem.setEnabled(true);
      }
    }
  }

  class BannerAdapter extends PagerAdapter {
    private BannerAdapter() {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      // Without fetched banners the pager still has one page, the default banner.
      return (mBannerList != null && !mBannerList.isEmpty()) ? mBannerList.size() : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.banner_item, container, false);
      RatioImageView imageView = (RatioImageView) view.findViewById(R.id.ratio_iamge);
      // The default page shows the bundled image, and its first position opens the app store.
      if (mBannerList == null || mBannerList.isEmpty()) {
        imageView.setImageResource(R.drawable.appstore_banner);
        if (position == 0) {
          imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              BrowserActivity.startActivityForAppstore(v.getContext());
              CompanionTracker.getInstance().trackEvent("banner_default");
            }
          });
        }
      } else {
        final BannerResponse response = mBannerList.get(position);
        String url = response.imageUrl;
        final ActionInfo action = response.action;
        final String title = response.title;
        if (!TextUtils.isEmpty(url)) {
          // A banner with an empty image URL keeps whatever image the layout provides.
          Glide.with(MainActivity.this).load(url).placeholder(R.drawable.banner_default).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A click runs the banner's jump action with its title and records the click with its
            // ID and image source.
            JumpActionManager.jump(MainActivity.this, title, action);
            Properties extras = new Properties();
            extras.put("banner_click_event", response.id);
            extras.put("image_source_id", response.imageSourceId);
            EventTracker.getInstance().category("companion")
              .simple()
              .key("banner_pop_event")
              .extras(extras)
              .track();
          }
        });
      }
      container.addView(imageView);
      return imageView;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager destroy and recreate every page after notifyDataSetChanged,
      // so a new banner list replaces the old pages.
      return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }
}
