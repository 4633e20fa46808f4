/*
 * Runs speech recognition as a bound Android service. Clients reach the instance through
 * LocalBinder and call its public methods, most of which queue a task on a one-thread executor, so
 * setup, vocabulary updates and recognition start, stop and cancel run one after another in call
 * order, off the caller's thread. initialize reads a Bundle of settings and loads the hotword
 * library and model. With offline enabled, it also loads the native recognizer, its extracted
 * model files and a vocabulary compiled from contact, app and voice-action lists. startRecognition
 * checks the online and offline flags against the task type, fills the online fields of
 * RecognizerParams and hands them to the engine.
 */
package com.torsazo.speech;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import companion.misc.DnnVad;
import companion.misc.ModelExtractor;
import companion.misc.NamedThreadFactory;
import companion.misc.NetworkSpeed;
import companion.misc.OfflineRecognizer;
import companion.misc.RecognizerEngine;
import companion.misc.RecognizerListener;
import companion.misc.R;
import companion.misc.Res;
import companion.misc.SettingsManager;
import companion.misc.SpeechConfig;
import companion.misc.SpeechLog;
import companion.misc.SystemOptions;
import companion.misc.TimeTracker;
import companion.misc.TrackingConfig;
import companion.misc.TtsNative;
import companion.misc.UserInfoUploader;

public class SpeechService extends Service {
    /**
     * Returned from onBind; a client in the same process casts the binder and calls getService to
     * reach this instance.
     */
    public class LocalBinder extends Binder {
        public Service getService() {
            return SpeechService.this;
        }
    }

    private final static String logTag = "[SpeechSDK]" + SpeechService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy. Because it is static, getAppContext and
     * applyParams read it across instances.
     */
    private static Context appContext = null;

    /**
     * Static and shared. The load steps append a trailing separator before building model paths,
     * and initialize or setWorkFolder can replace the value.
     */
    private static String workFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

    // 是否已经初始化
    private static volatile boolean initialized = false;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 识别服务是否初始化
     *
     * @return 初始化状态
     */
    public static boolean isInitialized() {
        // True once an initialize task has finished without throwing, and never reset to false.
        return initialized;
    }

    // 服务是否正在运行状态
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    /**
     * A single worker thread with an unbounded queue, so tasks run strictly in submission order. A
     * task that throws has its exception caught into the discarded Future, and later tasks still
     * run.
     */
    private final ThreadPoolExecutor initExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("init", -2));
    private final RecognizerEngine engine = new RecognizerEngine();

    /**
     * These are the last lists kept for vocabulary compilation; each setter replaces one list and
     * recompiles with the other two.
     */
    private volatile String[] contactList = null;
    private volatile String[] appList = null;
    private volatile String[] voiceActionList = null;
    private String appKey = null;
    private boolean enableOnline = false;
    private boolean enableOffline = false;
    private volatile boolean dnnVadReady = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SpeechLog.info(logTag, "onStartCommand startid:" + startId);
        return Service.START_NOT_STICKY;
    }

    /**
     * onBind，是被启动的Activity端调用时回调。
     *
     * @param intent
     *            启动Activity端的intent
     * @return 返回IBinder，用于进行交互的。
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        SpeechLog.info(logTag, "onBind(Intent intent)");
        // Each bind call gets a new binder, and every binder points at this same service.
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        SpeechLog.info(logTag, "onRebind(Intent intent)");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SpeechLog.info(logTag, "onUnbind(Intent intent)");
        return super.onUnbind(intent);
    }

    /**
     * onCreate 在创建Service的时候调用
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        SpeechLog.info(logTag, "onCreate");
        super.onCreate();
        // The service itself serves as appContext for SettingsManager and getAppContext.
        appContext = this;
        TrackingConfig.init(getApplicationContext());
        initTimeTracking();
    }

    /**
     * The delayed second start is posted to the main looper and never removed, so it runs even if
     * the service is destroyed within those 30 s.
     */
    private void initTimeTracking() {
        if (!TrackingConfig.isTrackingEnabled()) {
            SpeechLog.info(logTag, "abort to init time service because this version can not track");
            return;
        }
        TimeTracker.start();
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TimeTracker.start();
            }
        }, 30000L);
    }

    /**
     * onDestroy 在Service销毁的时候调用
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        SpeechLog.info(logTag, "onDestroy");
        // Stop runs directly on the calling thread, not through the queue, so it happens before
        // any recognition task still waiting there.
        engine.stop();
        // Release is queued, so it runs after earlier setup tasks rather than alongside one that
        // is creating the uploader.
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (userInfoUploader != null){
                    userInfoUploader.release();
                    userInfoUploader = null;
                }
            }
        });
        // The worker thread ends once idle; a caller still holding this service can queue more.
        initExecutor.allowCoreThreadTimeOut(true);
        appContext = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // public functions
    ///////////////////////////////////////////////////////////////////////////

    private SettingsManager settingsManager;
    public void setRecognizerListener(RecognizerListener listener) {
        final RecognizerListener finalListener = listener;
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                engine.setRecognizerListener(finalListener);
            }
        });
    }

    /**
     * Returns true as soon as the task is queued. The checks below throw inside the executor task,
     * where the exception stays in the unread Future.
     */
    public boolean startRecognition(final String id, final RecognizerParams params) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (appKey == null) {
                    throw new RuntimeException("appkey should not be null!");
                }
                // Rejects three cases: both modes off, online off with an ONLINE task, and offline
                // off with an OFFLINE or CONTACT task. For example, online true, offline false and
                // taskType CONTACT hits the third case and throws.
                if ((!enableOnline && !enableOffline)
                    || (!enableOnline && params.taskType == RecognitionTaskType.ONLINE)
                    || (!enableOffline && (params.taskType == RecognitionTaskType.OFFLINE
                        || params.taskType == RecognitionTaskType.CONTACT))) {
                    throw new RuntimeException("enable online " + enableOnline + "enable offline " + enableOffline);
                }
                // These fields are set whenever online is enabled, also for OFFLINE tasks, and the
                // caller's params object is changed in place.
                if (enableOnline) {
                    // Measured on the worker thread, so every task queued behind it waits for the
                    // measurement.
                    params.networkSpeed = NetworkSpeed.measure(SpeechService.this);
                    SpeechLog.info(logTag,"network speed is " + params.networkSpeed);
                    params.appKey = appKey;
                    params.useOnline = true;
                }

                engine.start(params);
            }
        });
        return true;
    }

    /**
     * Queued behind any pending start, so it runs only after the recognition that task starts.
     */
    public void stopRecognition(final String id) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                 engine.stop();
            }
        });
    }

    /**
     * Like stopRecognition, this runs only after earlier queued tasks.
     */
    public void cancelRecognition(final String id) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                 engine.cancel();
            }
        });
    }

    /**
     * Returns true once queued. Order inside the task matters: applyParams sets the flags and work
     * folder that the loaders read, and the recognizer library loads before the offline recognizer
     * is used. initialized is set only if no step threw, so a failed model extraction leaves it
     * false.
     */
    public boolean initialize(final Bundle params) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                applyParams(params);

                loadHotwordLibrary();
                if (enableOffline) {
                    System.loadLibrary("torsazo_recognizer");
                    loadOfflineRecognizer();
                    updateVocabulary(contactList, appList, voiceActionList, true);
                }
                initialized = true;
            }
        });
        return true;
    }

    /**
     * appList is stored and compiled only with offline on, but it is always forwarded to the
     * uploader if one exists.
     */
    public void setAppList(final String[] appList) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (enableOffline) {
                    SpeechService.this.appList = appList;
                    updateVocabulary(contactList, SpeechService.this.appList, voiceActionList, true);
                }
                updateApps(appList);
            }
        });
    }

    /**
     * Same pattern as setAppList; only the first 2000 contacts reach compilation.
     */
    public void setContactList(final String[] contactList) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (enableOffline) {
                    SpeechService.this.contactList = contactList;
                    updateVocabulary(SpeechService.this.contactList, appList, voiceActionList, true);
                }
                updateContacts(contactList);
            }
        });
    }

    /**
     * Calls queued before initialize see enableOffline false and do nothing.
     */
    public void setKeywords(final String keywordScene, final String[] keywordList){
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (enableOffline) {
                    updateKeywords(keywordScene, keywordList);
                }
            }
        });
    }

    public void setPageSpecific(final String pageScene, final String[] pageList) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (enableOffline) {
                    updatePageSpecific(pageScene, pageList);
                }
            }
        });
    }

    private UserInfoUploader userInfoUploader;
    /**
     * Creates at most one uploader, and none in global configuration, so a second call changes
     * nothing.
     */
    public void enableUserInfoUpload(){
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!SpeechConfig.isGlobal() && userInfoUploader == null) {
                    userInfoUploader = new UserInfoUploader(SpeechService.this);
                }
            }
        });
    }

    /**
     * Takes effect only with offline enabled. The path is used as given until a loader appends a
     * trailing separator.
     */
    public void setWorkFolder(final String workFolder) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (enableOffline) {
                    SpeechService.workFolder = workFolder;
                }
            }
        });
    }

    /**
     * applyParams later overwrites both the field and SpeechConfig with the bundle's appkey, which
     * may be null.
     */
    public void setAppKey(final String appKey) {
        initExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SpeechService.this.appKey = appKey;
                SpeechConfig.setAppKey(appKey);
            }
        });
    }

    /**
     * Maps codes 0 to 7 to localised string resources; any other code, such as -1 or 8, returns a
     * fixed English text.
     */
    public String getErrorMessage(int i) {
        switch (i) {
            case 0:
                return getString(R.string.error_code_system_error);
            case 1:
                return getString(R.string.error_code_network_error);
            case 2:
                return getString(R.string.error_code_no_network);
            case 3:
                return getString(R.string.error_code_device_error);
            case 4:
                return getString(R.string.error_code_no_speech);
            case 5:
                return getString(R.string.error_code_long_speech);
            case 6:
                return getString(R.string.error_code_silence_too_long);
            case 7:
                return getString(R.string.error_code_network_slow);
            default:
                return "no such error code";
        }
    }

    /**
     * Throws if the model file is missing; loadHotwordLibrary catches this and only logs it.
     */
    private void loadHotwordModel(String model){
        String modelPath = SpeechService.workFolder + "/hotword/" + model;
        File modelFile = new File(modelPath);
        if (!modelFile.exists()) {
            throw new RuntimeException("no such model " + model + " found!");
        }
        SpeechConfig.setHotwordPath(modelPath);
        SpeechLog.warn(logTag, "hotword model " + SpeechConfig.getHotwordModel());
    }

    /**
     * Both steps fail soft: a missing native library or model is logged and initialization
     * continues.
     */
    private void loadHotwordLibrary(){
        if (!workFolder.endsWith(File.separator))
            workFolder += File.separatorChar;
        try {
            System.loadLibrary("hotword");
        } catch (Throwable throwable) {
            SpeechLog.info(logTag, "hotword lib load error or not supported");
        }
        try {
            ModelExtractor.extract(SpeechService.this, Res.ModelType.hotword,  workFolder + "hotword");
            // The model name is the language prefix and suffix joined by an underscore, looked up
            // under workFolder/hotword.
            loadHotwordModel(SpeechConfig.hotwordPrefix(SpeechConfig.currentLanguage()) + "_" + SpeechConfig.hotwordSuffix(SpeechConfig.currentLanguage()));
        }catch (Exception e){
            SpeechLog.info(logTag, "set default hotword model fail", e);
        }
    }

    private void loadOfflineRecognizer(){
        if (!workFolder.endsWith(File.separator))
            workFolder += File.separatorChar;
        SpeechLog.info(logTag, "the folder is " + workFolder + "torsazo_recognizer");
        OfflineRecognizer.getInstance().setPath(workFolder + "torsazo_recognizer");
        try {
            // Model type precedence: global, then auto, then home or home-region (both use
            // model_home), else the default model.
            if(ModelExtractor.extract(SpeechService.this,
                    SpeechConfig.isGlobal() ? Res.ModelType.model_global : (SpeechConfig.isAuto() ? Res.ModelType.model_auto : (SpeechConfig.isHome() ? Res.ModelType.model_home : (SpeechConfig.isHomeRegion() ? Res.ModelType.model_home : Res.ModelType.model))),
                    workFolder + "torsazo_recognizer")) {
                // reload the model
                OfflineRecognizer.getInstance().load();
            }
        } catch (IOException e) {
            // A failed extraction deletes the partly written folder and throws, which ends the
            // initialize task before initialized is set.
            File file = new File(workFolder + "torsazo_recognizer");
            if (file.exists()){
                deleteRecursively(file);
            }
            SpeechLog.error(logTag, "Can't extract offline model files!");
            throw new RuntimeException("Can't extract offline model files!");
        }

        // TTS is optional: any Throwable, including a missing native library, is only logged.
        try {
            System.loadLibrary("tts");
            TtsNative.initialize(getFilesDir().getAbsolutePath());
        } catch (Throwable throwable) {
            SpeechLog.info(logTag, "TTS offline load error or not supported");
        }
    }

    /**
     * Runs on the worker thread as the first step of initialize; missing bundle keys read as null
     * or false.
     */
    private void applyParams(Bundle params) {
        appKey = params.getString("params_key_appkey");
        enableOnline = params.getBoolean("params_key_enable_online");
        enableOffline = params.getBoolean("params_key_enable_offline");
        final String folder = params.getString("params_key_work_folder");
        if (!TextUtils.isEmpty(folder)) {
            SpeechService.workFolder = folder;
        }
        boolean enableUserInfoUpload = params.getBoolean("params_key_enable_user_info_upload", false);
        // enableUserInfoUpload only queues a task, which runs after this initialize task ends.
        // Unless an uploader already exists, the updateContacts and updateApps calls below find
        // none.
        if (enableUserInfoUpload) {
            enableUserInfoUpload();
        }

        final String[] contactList = params.getStringArray("params_key_contact_list");
        // A null or empty list leaves the stored list unchanged.
        if(contactList != null && contactList.length > 0) {
            SpeechService.this.contactList = contactList;
            updateContacts(contactList);
        }

        final String[] appList = params.getStringArray("params_key_app_list");
        if(appList != null && appList.length > 0) {
            SpeechService.this.appList = appList;
            updateApps(appList);
        }

        final String[] voiceActionList = params.getStringArray("params_key_voiceaction_list");
        if(voiceActionList != null && voiceActionList.length > 0) {
            SpeechService.this.voiceActionList = voiceActionList;
        }

        SpeechConfig.setAppKey(appKey);

        // If its library or config is unavailable, initDnnVad throws and aborts initialize before
        // the settings manager is created.
        boolean enableDnnVad = params.getBoolean("params_key_enable_dnn_vad");
        if (enableDnnVad) {
            initDnnVad();
        }

        // Uses the static appContext, so it relies on onCreate having run and onDestroy not yet.
        settingsManager = new SettingsManager(appContext);
        settingsManager.init();
    }

    private void updateContacts(String[] contactList) {
        if (userInfoUploader != null)
            userInfoUploader.updateContacts(contactList);
    }

    private void updateApps(String[] appList) {
        if (userInfoUploader != null)
            userInfoUploader.updateApps(appList);
    }

    /**
     * Rebuilds the offline grammar only when OfflineRecognizer reports a change against the full
     * lists and the current system-option keys.
     */
    private void updateVocabulary(String[] contactList, String[] appList, String[] viceActionList, boolean force) {
        SpeechLog.info(logTag, "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
        SpeechLog.debug(logTag, "Contacts: " + Arrays.toString(contactList));
        SpeechLog.debug(logTag, "Apps: " + Arrays.toString(appList));
        SpeechLog.debug(logTag, "VoiceActions: " + Arrays.toString(viceActionList));
        String[] params = SystemOptions.OPTIONS.keySet().toArray(new String[0]);
        SpeechLog.debug(logTag, "System options: " + Arrays.toString(params));
        if (OfflineRecognizer.getInstance().needsUpdate(contactList, appList, viceActionList, params, force)) {
            // The cut happens after the change check: with 2500 contacts, all are checked for
            // changes, but only entries 0 to 1999 are validated and compiled.
            if (contactList != null && contactList.length > 2000) {
                contactList = Arrays.copyOfRange(contactList, 0, 2000);
            }
            // && short-circuits: checkContacts runs only if checkLists passes, and compile plus
            // reloadModel run only if both pass.
            boolean checked = OfflineRecognizer.getInstance().checkLists(contactList, appList, viceActionList) &&
                    OfflineRecognizer.getInstance().checkContacts(contactList);
            if (checked) {
                OfflineRecognizer.getInstance().compile();
                OfflineRecognizer.getInstance().reloadModel();
            }
        }
    }

    private void updateKeywords(String keywordScene, String[] keywordList){
        SpeechLog.debug(logTag,"Keywords: " + Arrays.toString(keywordList));
        // A null or empty keyword list, or unchanged keywords, leaves the recognizer untouched.
        if(keywordList == null || keywordList.length == 0){
            return;
        }
        if(!OfflineRecognizer.getInstance().hasKeywordChange(keywordScene, keywordList)){
            return;
        }
        OfflineRecognizer.getInstance().applyKeywords(keywordScene);
    }

    private void updatePageSpecific(String pageScene, String[] pageList) {
        SpeechLog.debug(logTag,"PageSpecific: " + Arrays.toString(pageList));
        // Same guards as updateKeywords, applied to page lists.
        if (pageList == null || pageList.length == 0) {
            return;
        }
        if (!OfflineRecognizer.getInstance().hasPageChange(pageScene, pageList)) {
            return;
        }
        OfflineRecognizer.getInstance().applyPageSpecific(pageScene);
    }

    private static void deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The native library loads first, so a missing library throws UnsatisfiedLinkError and
     * dnnVadReady stays false.
     */
    private void initDnnVad() {
        System.loadLibrary("torsazo_vad");
        if (!workFolder.endsWith(File.separator))
            workFolder += File.separatorChar;
        try {
            ModelExtractor.extract(SpeechService.this, Res.ModelType.vadconfig, workFolder + "vadconfig");
            DnnVad.init(workFolder + "vadconfig");
            dnnVadReady = true;
        } catch (IOException e) {
            throw new RuntimeException("Can't extract dnn vad config files!");
        }
    }

}
