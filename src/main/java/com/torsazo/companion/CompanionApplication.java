/*
 * Application class that sets up shared services when each process of the app starts. Every
 * process sets sInstance, logging, settings, crash and tracking support, and connects to the
 * message proxy. Only the main process, the one whose name has no suffix, then goes further. It
 * creates mHandler, the speech client and the contact loader, registers one receiver per watch
 * message path, builds the Volley queue and image cache, starts background jobs and fetches the
 * phone config. mHandler is shared by the debounced contact reload and the delayed notification
 * service check, so it exists only in the main process.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.companion.account.BindWechatSportActivity;
import com.torsazo.companion.analytics.LocationHandler;
import com.torsazo.companion.appstore.controllers.AppMainController;
import com.torsazo.companion.logreport.lazyuploader.FileLazyUploaderService;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.log.crash.CrashHandler;
import com.torsazo.stream.NService;
import com.torsazo.stream.StreamManagerReceiver;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.apps.speech.OneBoxActionMessageReceiver;
import com.torsazo.watch.apps.speech.QueryMessageReceiver;
import com.torsazo.wear.companion.proxy.CompanionProxy;
import com.torsazo.wear.companion.setup.WiredHeadsetPlugReceiver;
import com.torsazo.wear.companion.setup.settings.DateFormatReceiver;
import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.torsazo.wear.msgproxy.server.TwPhoneMessageProxyService;
import com.torsazo.wear.util.UnitsUtility;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import companion.misc.AccountUtils;
import companion.misc.AnalyticsReporter;
import companion.misc.AppContext;
import companion.misc.AppLifecycleMonitor;
import companion.misc.AppModuleInitializer;
import companion.misc.AppPrefs;
import companion.misc.AppSettings;
import companion.misc.AppStoreMessageReceiver;
import companion.misc.BackgroundJobs;
import companion.misc.BluetoothNotifier;
import companion.misc.CalendarModule;
import companion.misc.CallMessageReceiver;
import companion.misc.CallStateDispatcher;
import companion.misc.CompanionImperialGetter;
import companion.misc.CompanionJobCreator;
import companion.misc.CompanionMessageReceiver;
import companion.misc.CompanionShareProvider;
import companion.misc.CompanionTracker;
import companion.misc.ContactCallsMonitor;
import companion.misc.ContactInfo;
import companion.misc.ContactSyncReceiver;
import companion.misc.ContactsLoader;
import companion.misc.DataItemReceiver;
import companion.misc.DebugConfig;
import companion.misc.DomesticInitializer;
import companion.misc.EarlyInitializer;
import companion.misc.HealthDataManager;
import companion.misc.IncomingCallMessageReceiver;
import companion.misc.JsonStringRequest;
import companion.misc.LocationService2;
import companion.misc.LogManager;
import companion.misc.LogManager2;
import companion.misc.LogRouter;
import companion.misc.LpaAppMessageReceiver;
import companion.misc.MagicMessageReceiver;
import companion.misc.MusicCenterOpener;
import companion.misc.NewsMessageReceiver;
import companion.misc.OldTracker;
import companion.misc.OtaMessageReceiver;
import companion.misc.RecorderMessageReceiver;
import companion.misc.RegionUtils;
import companion.misc.SgLocationReceiver;
import companion.misc.ShareChooser;
import companion.misc.SpeechClientManager;
import companion.misc.SpeechMsgReceiver;
import companion.misc.StartupInitializer;
import companion.misc.StopwatchMessageReceiver;
import companion.misc.SyncAppsEventReceiver;
import companion.misc.SyncSmsRuleJob;
import companion.misc.TaxiMessageReceiver;
import companion.misc.TicPayMessageReceiver;
import companion.misc.TrackerConfigFactory;
import companion.misc.TrackingInitializer;
import companion.misc.WatchFaceMarketMessageReceiver;
import companion.misc.WatchFaceMessageReceiver;
import companion.misc.WearDataEventReceiver;
import companion.misc.WearMessageReceiver;
import companion.misc.WifiMessageReceiver;

public class CompanionApplication extends MultiDexApplication
        implements AppLifecycleMonitor.Listener {
    private static final String TAG = "CompanionApplication";

    /**
     * Name of the private directory that getDir returns as the speech client's working directory.
     */
    private static final String SPEECH_WORK_DIR = "companion";

    /**
     * Set first in onCreate and never cleared, so getInstance returns null only before onCreate
     * has run.
     */
    private static CompanionApplication sInstance;

    /**
     * Absolute path filled on first use by initSpeechWorkDir; an empty value means it has not been
     * computed yet.
     */
    private String mSpeechWorkDir;
    /**
     * Created only in the main process, so code posting to it must run only there.
     */
    private Handler mHandler;
    /**
     * True from the start of the notification service check until it ends: about 10 s if the
     * service is bound, or about 40 s if it had to be triggered.
     */
    private boolean mTriggeringNService;
    private CompanionProxy mProxy;

    /**
     * Both are null until appInit runs, which happens only in the main process.
     */
    public ImageLoader appImageLoader;
    private AppMainController appMainController;
    public RequestQueue appRequestQueue;
    /**
     * Registered for activity lifecycle callbacks in appInit; this class is its listener, and both
     * callbacks below are empty.
     */
    public final AppLifecycleMonitor appLifecycleDetector = new AppLifecycleMonitor(this);
    /**
     * Added as a listener to the message proxy client in every process by initMessageProxy.
     */
    private WearMessageReceiver mWearMessageReceiver = new WearMessageReceiver();
    /**
     * The phone numbers come from the loader's own list, not from the contacts passed in. An empty
     * result leaves the speech client's contacts as they were.
     */
    private final ContactsLoader.OnLoadListener mLoadContactListener = new ContactsLoader.OnLoadListener() {
        @Override
        public void onComplete(ArrayList<ContactInfo> contacts) {
            LogManager2.log(TAG, "asyc contacts: " + contacts.size());
            if (!contacts.isEmpty()) {
                ArrayList<String> phoneNumbers = ContactsLoader.getInstance().getContactList();
                if (phoneNumbers != null) {
                    String[] numbers = new String[phoneNumbers.size()];
                    phoneNumbers.toArray(numbers);
                    SpeechClientManager.getInstance().setContacts(numbers);
                }
            }
        }
    };
    /**
     * Posted through mHandler by the contact observer to reload contacts, passing false where
     * initSpeechClient passes true.
     */
    private final Runnable contactSyncTask = new Runnable() {
        @Override
        public void run() {
            ContactsLoader.getInstance().load(false, mLoadContactListener);
        }
    };
    /**
     * The Handler is built when the field is initialised, so it binds to the thread that
     * constructs the application. Each change cancels any pending reload and schedules a new one
     * 2000 ms later. For example, changes at 0, 500 and 1500 ms give a single reload at about 3500
     * ms.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            LogManager2.log(TAG, " ContentObserver onChange");
            mHandler.removeCallbacks(contactSyncTask);
            mHandler.postDelayed(contactSyncTask, 2000);
        }
    };

    /**
     * Reacts only to the develop_mode key and pushes the new value to DebugConfig and the logger,
     * so debug logging follows the setting without a restart.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if ("develop_mode".equals(key)) {
                boolean isDevelopMode = AppSettings.isDevelopMode(CompanionApplication.this);
                DebugConfig.setDevelopMode(isDevelopMode);
                LogManager2.setDebug(isDevelopMode);
            }
        }
    };

    /**
     * Maps each watch message path to its receiver. The single HealthDataManager instance serves
     * both /health and /sports. The /ticpay receiver is built from getInstance(), so this must run
     * after onCreate has set sInstance.
     */
    private static void registerWearMessageReceiver() {
        // Speech message
        MessageDispatcher.registerReceiver("/speech",
                new SpeechMsgReceiver());

        // Calendar message
        MessageDispatcher.registerReceiver("/calendar",
                new CalendarModule.MessageReceiver());

        // Action message
        MessageDispatcher.registerReceiver("/action/onebox",
                new OneBoxActionMessageReceiver());

        // Query message
        MessageDispatcher.registerReceiver("/query",
                new QueryMessageReceiver());

        // Incoming call
        MessageDispatcher.registerReceiver("/incomingcall",
                new IncomingCallMessageReceiver());

        // Notification
        MessageDispatcher.registerReceiver("/notify",
                new StreamManagerReceiver());

        // Ota
        MessageDispatcher.registerReceiver("/ota",
                new OtaMessageReceiver());

        // Taxi
        MessageDispatcher.registerReceiver("/taxi",
                new TaxiMessageReceiver());

        // Watch face
        MessageDispatcher.registerReceiver("/watchface",
                new WatchFaceMessageReceiver());

        // Call
        MessageDispatcher.registerReceiver("/call",
                new CallMessageReceiver());

        // Companion
        MessageDispatcher.registerReceiver("/companion",
                new CompanionMessageReceiver());

        // Health message
        MessageDispatcher.registerReceiver("/health",
                HealthDataManager.getInstance());

        // Phone contact sync message
        MessageDispatcher.registerReceiver("/contact_feature",
                new ContactSyncReceiver());

        // Recorder message
        MessageDispatcher.registerReceiver("/Recorder/play",
                new RecorderMessageReceiver());

        // Wifi
        MessageDispatcher.registerReceiver("/wifi",
                new WifiMessageReceiver());

        // Sports
        MessageDispatcher.registerReceiver("/sports",
                HealthDataManager.getInstance());

        // News
        MessageDispatcher.registerReceiver("/news",
                new NewsMessageReceiver());

        // sg location
        MessageDispatcher.registerReceiver("/sglocation",
                new SgLocationReceiver());

        // magic
        MessageDispatcher.registerReceiver("/magic",
                new MagicMessageReceiver());

        //stop watch
        MessageDispatcher.registerReceiver("/stopwatch",
                new StopwatchMessageReceiver());

        // units
        MessageDispatcher.registerReceiver("/setup/msg_units",
                new UnitsReceiver());

        //date format
        MessageDispatcher.registerReceiver("/setup/msg_date_format",
                new DateFormatReceiver());

        // music
        MessageDispatcher.registerReceiver("/music_player",
                new MusicCenterOpener());

        MessageDispatcher.registerReceiver("/ticpay",
                TicPayMessageReceiver.getInstance(getInstance()));

        MessageDispatcher.registerReceiver("/tic_watchface_market",
                new WatchFaceMarketMessageReceiver());

        MessageDispatcher.registerReceiver("/tic_app_store",
                new AppStoreMessageReceiver());

        // lpa
        MessageDispatcher.registerReceiver("/tic_lpa_app",
                new LpaAppMessageReceiver());

    }

    public static boolean isTriggeringNService() {
        // Returns false before onCreate has run, rather than failing on a null instance.
        return sInstance != null && sInstance.mTriggeringNService;
    }

    public static CompanionApplication getInstance() {
        return sInstance;
    }

    /** The app store's controller, one for the process, made on first use. */
    public synchronized AppMainController getAppMainController() {
        if (appMainController == null) {
            appMainController = new AppMainController(this);
        }
        return appMainController;
    }

    /**
     * The key depends on the debug flag, which onCreate sets from the region, so calls made before
     * that line may get a different key.
     */
    public static String getAppkey() {
        return AppPrefs.getAppKey(sInstance, AppSettings.isDebugEnabled());
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup, because code called below, such as
        // registerWearMessageReceiver, reads getInstance().
        sInstance = this;

        AppSettings.setDevelopModeDefault(false);

        // Debug mode follows the region: it is on for overseas installs and off otherwise.
        AppSettings.setDebugEnabled(RegionUtils.isOverseas(this));

        String processName = AppContext.getProcessName(this);
        // The main process gets an empty suffix, which the check further down uses to limit the
        // heavy setup to that process.
        String mainName = AppContext.getProcessSuffix(processName);

        LogManager2.setProcessTag(mainName);
        LogManager2.logFormat(TAG, "onCreate %s", processName);
        // Routing is cleared and then given one sink, so all routed logs go to LogManager2.write
        // with no format arguments.
        LogRouter.reset();
        LogRouter.add(new LogRouter.Sink() {
            @Override
            protected void log(int priority, String tag, String msg, Throwable cause) {
                LogManager2.write(priority, tag, msg, cause, new Object[0]);
            }
        });
        AppContext.init(this);
        FlowManager.init(this);

        // Runs in every process, unlike the main-process block below.
        initMessageProxy();

        UnitsUtility.setImperialGetter(new CompanionImperialGetter());

        // Can kill the process, so it runs before the crash handler and trackers are set up.
        checkAppIsReinstalling();

        // Sets the starting value; later changes arrive through the listener registered on the
        // next line.
        DebugConfig.setDevelopMode(AppSettings.isDevelopMode(this));
        AppSettings.registerPrefsListener(this, mPreferenceChangeListener);
        CrashHandler.getInstance().init(this);
        // Each of the three trackers gets its own config object from the factory.
        OldTracker.init(TrackerConfigFactory.create(this));
        CompanionTracker.init(TrackerConfigFactory.create(this));
        MmsTracker.getInstance().init(TrackerConfigFactory.create(this));
        TrackingInitializer.init();

        // Only the main process has no suffix
        if (TextUtils.isEmpty(mainName)) {
            // Must exist before the contact observer is registered, because the observer's
            // onChange posts to it.
            mHandler = new Handler();
            // Passing true as the first argument makes initSpeechClient initialise even if the
            // client is already set up.
            initSpeechClient(true, true);
            ContactsLoader.getInstance().registerObserver(mObserver);
            EarlyInitializer.init(this);
            TorsazoClient.init(getApplicationContext());
            appInit();

            // Domestic-only setup, which also registers the job creator before the SMS rule job is
            // scheduled.
            if (!RegionUtils.isOverseas(this)) {
                DomesticInitializer.init(this);
                BackgroundJobs.with(this).addCreator(new CompanionJobCreator());
                SyncSmsRuleJob.schedule();
            }

            CalendarSyncIntentService.startSyncService(this);
        }
    }

    private void initMessageProxy() {
        TwPhoneMessageProxyService.onAppStart(this);
        MessageProxyClient.getInstance().setStandalone(true);
        MessageProxyClient.getInstance().connectProxyService();
        MessageProxyClient.getInstance().registerMessagePath("/debug", 1);
        MessageProxyClient.getInstance().registerMessagePath("/companion", 1);
        MessageProxyClient.getInstance().registerMessagePath("/health", 1);
        MessageProxyClient.getInstance().registerMessagePath("/sports", 1);
        MessageProxyClient.getInstance().addListener(mWearMessageReceiver);
    }

    private void appInit() {
        // Runs only in the main process, from onCreate.
        registerActivityLifecycleCallbacks(appLifecycleDetector);

        AppInfo.init(getApplicationContext());

        LocationService2.getInstance().init(getApplicationContext());

        if (!RegionUtils.isOverseas(this)) {
            AnalyticsReporter.init(getApplicationContext());
        }

        LogManager.init(getApplicationContext());

        OtaUpdateManager.getInstance().init(getApplicationContext());

        // The null checks here and below make a repeated call keep the existing proxy, queue and
        // loader.
        if (null == mProxy) {
            mProxy = new CompanionProxy(CompanionApplication.this);
            mProxy.startProxyIfConnected();
        }

        if (null == appRequestQueue) {
            appRequestQueue = Volley.newRequestQueue(getApplicationContext());

            // Use 1/16th of memory for image cache
            int memCache = (int)(Runtime.getRuntime().maxMemory() / 16);

            // image loader
            ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
                private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(memCache) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // Entries are measured in bytes to match the byte budget. For example, a
                        // 100×100 ARGB_8888 bitmap has 400 row bytes × 100 rows = 40000.
                        return value.getRowBytes() * value.getHeight();
                    }
                };

                @Override
                public void putBitmap(String key, Bitmap value) {
                    cache.put(key, value);
                }

                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }
            };

            appImageLoader = new ImageLoader(appRequestQueue, imageCache);
        }

        ContactCallsMonitor.getInstance(this).registerObservers();
        HealthDataManager.init(this);

        registerWearMessageReceiver();
        BluetoothNotifier.showNotification(3, null);

        // register the wired headset plug receiver
        registerWiredHeadsetReceiver();

        // request phone config
        initPhoneConfig();

        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // Only call state changes are delivered to the dispatcher.
        telephonyManager.listen(new CallStateDispatcher(getApplicationContext()),
                PhoneStateListener.LISTEN_CALL_STATE);

        AccountUtils.init(this);

        LocationService2.getInstance().addListener(LocationHandler.getInstance());

        DataEventDispatcher.registerReceiver(new DataItemReceiver());

        FileLazyUploaderService.start(this);

        DataEventDispatcher.registerReceiver(new SyncAppsEventReceiver());

        DataEventDispatcher.registerReceiver(WearDataEventReceiver.getInstance());

        BindWechatSportActivity.init();

        // Uses mHandler, which is safe here because appInit runs only in the main process.
        checkNotificationServiceAlive();

        if (NotificationDataSetting.needUpdateBlackListFromServer(this)) {
            // Also needs the request queue created earlier in appInit.
            NotificationDataSetting.updateBlackListFromServer(this, appRequestQueue);
        }

        ShareChooser.setShareProvider(new CompanionShareProvider());
        AppModuleInitializer.init(this);
        StartupInitializer.initialize(this);
    }

    private void checkNotificationServiceAlive() {
        // When message preview is off, the flag stays false and no check is scheduled.
        if (!NotificationDataSetting.getIsMessagePreview(this)) {
            LogManager2.log(TAG, "Message preview is closed.");
            return;
        }

        LogManager2.log(TAG, "We will check notification service status in 10s later.");
        mTriggeringNService = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the service is still unbound after 10 s it is triggered. The outcome is
                // checked 30 s later, and that result is broadcast locally, logged and reported.
                if (!NService.sBinded) {
                    LogManager2.log(TAG, "Notification listener service not alive, we will trigger.");
                    NService.triggerNotificationService(getApplicationContext());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared before the broadcast, so receivers calling
                            // isTriggeringNService() already see false.
                            mTriggeringNService = false;
                            Intent intent = new Intent("com.torsazo.companion.ACTION_TRIGGER_NSERVICE");
                            LocalBroadcastManager.getInstance(getApplicationContext())
                                    .sendBroadcast(intent);
                            boolean success = NService.sBinded;
                            LogManager2.logFormat(TAG, "Trigger notification %b", success);

                            // then report analytics
                            AnalyticsReporter.logTriggerNotification(getApplicationContext(),
                                        success, Build.MODEL);
                        }
                    }, 30 * 1000);
                } else {
                    LogManager2.log(TAG, "Notification listener service is alive.");
                    mTriggeringNService = false;
                }
            }
        }, 10 * 1000);
    }
    private void registerWiredHeadsetReceiver() {
        IntentFilter filterToken = new IntentFilter();
        filterToken.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered at runtime with a filter for headset plug events only.
        registerReceiver(new WiredHeadsetPlugReceiver(), filterToken);
    }

    private void initPhoneConfig() {
        // On success the fetched body is parsed; on any request error the asset copy is parsed
        // instead.
        Response.Listener<String> listeners = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parsePhoneConfig(response);
            }
        };

        JsonStringRequest request = new JsonStringRequest(Request.Method.GET,
                "http://config.example/api/config/mobile/extra/phone_config",
                null, listeners, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fall back to the config bundled in the assets
                String line = "";
                StringBuilder string = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(getApplicationContext().getAssets().open("phoneConfig.json")));
                    // Lines are joined without line breaks, which does not change the meaning of
                    // JSON.
                    while ((line = reader.readLine()) != null) {
                        string.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != reader) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Whatever was read is parsed, even after a read error; a parse failure stores
                // nothing.
                parsePhoneConfig(string.toString());
            }
        });

        appRequestQueue.add(request);
    }

    private void parsePhoneConfig(String response) {
        JSONObject configInfo = null;
        try {
            // Any parse exception leaves configInfo null, so the previously stored dual card value
            // is kept.
            configInfo = JSONObject.parseObject(response);
        } catch (Exception e) {
            // do nothing
        }
        if (null != configInfo) {
            // For example, a device whose model is "ABC-1" counts as dual card only if the key
            // "abc-1" appears.
            JSONObject dualCard = configInfo.getJSONObject("dual_card");
            // Only the presence of the lowercased device model as a key counts, not its value. The
            // result is stored as 1 or 0; a config without "dual_card" stores 0.
            boolean doubleCard = null != dualCard && dualCard.containsKey(android.os.Build.MODEL.toLowerCase());
            AppPrefs.setDualCard(getApplicationContext(), doubleCard ? 1 : 0);
        }
    }

    private void initSpeechWorkDir() {
        File dir = getDir(SPEECH_WORK_DIR, Context.MODE_PRIVATE);
        // getDir creates the directory when it can. The path is stored even if creation fails;
        // that case is only logged.
        if (!dir.exists() && !dir.mkdirs()) {
            LogManager2.log(TAG, "Could not make speech work directory!");
        }
        mSpeechWorkDir = dir.getAbsolutePath();
        LogManager2.logFormat(TAG, "Speech working dir: %s", mSpeechWorkDir);
    }

    private void initSpeechClient(boolean isBackgroundContext, boolean useServiceContext) {
        // The working directory is computed once and reused by later calls.
        if (TextUtils.isEmpty(mSpeechWorkDir)) {
            initSpeechWorkDir();
        }
        // init the speech client.
        if (!SpeechClientManager.getInstance().isInitialized() || isBackgroundContext) {

            // The working directory is given to the client only when useServiceContext is true.
            if (useServiceContext) {
                SpeechClientManager.getInstance().setWorkDir(mSpeechWorkDir);
            }
            SpeechClientManager.getInstance().init(getApplicationContext(), getAppkey(), true, useServiceContext);
            ContactsLoader.init(this);
            ContactsLoader.getInstance().load(true, mLoadContactListener);

            // The client is started only outside overseas regions, even though it is initialised
            // in all regions.
            if (!RegionUtils.isOverseas(this)) {
                SpeechClientManager.getInstance().start();
            }
        }
    }

    public void appExit() {
        // Releases the contact loader that initSpeechClient set up.
        ContactsLoader.getInstance().release();
    }

    @Override
    public void onAppBackground() {
    }

    @Override
    public void onAppForeground() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the health manager registered in appInit for the /health and /sports paths.
        HealthDataManager.release();
    }

    private void checkAppIsReinstalling() {
        // Treats missing resources as a sign that the app is being reinstalled, and ends the
        // process at once instead of continuing setup.
        if (this.getResources() == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "App is reinstalling, kill process!");
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
