package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torsazo.speech.SpeechService;

/**
 * Starts the speech recognition service for the app. init() keeps the settings, start() binds
 * SpeechService (and, when the service is used as a service, starts it so that it outlives its
 * clients) and, once bound, initializes it: the app key, online recognition, offline recognition
 * as init() says, the work folder, the upload of the user's lists and the voice detector. The
 * contacts given with setContacts() reach the service whether they come before or after the bind.
 */
public class SpeechClientManager {
    private static final String TAG = "SpeechClientManager";

    private static final SpeechClientManager instance = new SpeechClientManager();

    private Context context;
    private String appKey;
    private boolean enableOffline;
    private boolean useService;
    private String workDir;
    private String[] contacts;
    private SpeechService service;
    private boolean binding;
    private boolean uploading;
    private volatile boolean initialized;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (SpeechClientManager.this) {
                binding = false;
                uploading = false;
                service = (SpeechService) ((SpeechService.LocalBinder) binder).getService();
                initializeService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (SpeechClientManager.this) {
                service = null;
            }
        }
    };

    public static SpeechClientManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void setWorkDir(String dir) {
        workDir = dir;
    }

    /**
     * Keeps the settings; a service already bound is initialized again with them.
     */
    public synchronized void init(Context context, String appKey, boolean enableOffline, boolean useService) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.enableOffline = enableOffline;
        this.useService = useService;
        initialized = true;
        if (service != null) {
            initializeService();
        }
    }

    public synchronized void start() {
        if (!initialized) {
            throw new IllegalStateException("init() must come before start()");
        }
        if (service != null || binding) {
            return;
        }
        Intent intent = new Intent(context, SpeechService.class);
        if (useService) {
            context.startService(intent);
        }
        binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!binding) {
            SpeechLog.warn(TAG, "Could not bind the speech service");
        }
    }

    /**
     * The contacts' names or numbers, the vocabulary of recognition.
     */
    public synchronized void setContacts(String[] contacts) {
        this.contacts = contacts;
        if (service != null) {
            service.setContactList(contacts);
        }
    }

    private void initializeService() {
        Bundle params = new Bundle();
        params.putString("params_key_appkey", appKey);
        params.putBoolean("params_key_enable_online", true);
        params.putBoolean("params_key_enable_offline", enableOffline);
        if (!TextUtils.isEmpty(workDir)) {
            params.putString("params_key_work_folder", workDir);
        }
        params.putBoolean("params_key_enable_dnn_vad", true);
        if (contacts != null) {
            params.putStringArray("params_key_contact_list", contacts);
        }
        // The uploader of the user's lists is made first: made through the bundle key
        // (params_key_enable_user_info_upload), it would come only after the lists of the bundle.
        if (!uploading) {
            service.enableUserInfoUpload();
            uploading = true;
        }
        service.initialize(params);
    }
}
