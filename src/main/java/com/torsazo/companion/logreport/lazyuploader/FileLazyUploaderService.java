package com.torsazo.companion.logreport.lazyuploader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import companion.misc.AppPrefs;
import companion.misc.LogUploader;
import companion.misc.Logger2;
import companion.misc.NetworkUtils2;

/**
 * Uploads the app's finished log files (AppPrefs.getLogDir, where LogManager2 writes) to the log
 * query server, one by one, whenever a network is up: at start and again each time the phone gets
 * a network. The newest file of each series is the one being written and stays; a file the server
 * took (200) is not sent again.
 */
public class FileLazyUploaderService extends Service {
    private static final String TAG = "FileLazyUploader";
    private static final String PREFS = "lazy_uploader";
    private static final String KEY_SENT = "sent_files";
    /** "<series>_<yyyyMMdd_HHmmss_SSS>[-n].log", as LogFile names its files. */
    private static final Pattern LOG_NAME = Pattern.compile("(.*)_(\\d{8}_\\d{6}_\\d{3})(?:-(\\d+))?\\.log");

    private ExecutorService mWorker;
    private LogUploader mUploader;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uploadIfOnline();
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, FileLazyUploaderService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = Executors.newSingleThreadExecutor();
        mUploader = new LogUploader(this) {
        };
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uploadIfOnline();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void uploadIfOnline() {
        if (!NetworkUtils2.isNetworkAvailable(this)) {
            Logger2.i(TAG, "No network, log files wait");
            return;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                uploadFinishedFiles();
            }
        });
    }

    private void uploadFinishedFiles() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Set<String> sent = new HashSet<>(prefs.getStringSet(KEY_SENT, new HashSet<String>()));
        Set<String> present = new HashSet<>();
        for (File file : finishedFiles()) {
            present.add(file.getName());
            if (sent.contains(file.getName()) || !NetworkUtils2.isNetworkAvailable(this)) {
                continue;
            }
            HttpResponse response = mUploader.uploadFile(file, "file",
                    mUploader.buildFileName(file.getName(), true, true));
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                sent.add(file.getName());
            }
        }
        // names of files that are gone are forgotten
        sent.retainAll(present);
        prefs.edit().putStringSet(KEY_SENT, sent).apply();
    }

    /**
     * The log files of the folder except the newest of each series.
     */
    private File[] finishedFiles() {
        String dir = AppPrefs.getLogDir(this).getDir();
        File[] files = dir == null ? null : new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && LOG_NAME.matcher(file.getName()).matches();
            }
        });
        if (files == null) {
            return new File[0];
        }
        Map<String, File> newest = new HashMap<>();
        for (File file : files) {
            Matcher matcher = LOG_NAME.matcher(file.getName());
            matcher.matches();
            File other = newest.get(matcher.group(1));
            if (other == null || isNewer(file, other)) {
                newest.put(matcher.group(1), file);
            }
        }
        Set<File> finished = new HashSet<>();
        for (File file : files) {
            if (!newest.containsValue(file)) {
                finished.add(file);
            }
        }
        return finished.toArray(new File[0]);
    }

    /** Later start time, or the same time with a higher successor number. */
    private static boolean isNewer(File file, File other) {
        Matcher a = LOG_NAME.matcher(file.getName());
        Matcher b = LOG_NAME.matcher(other.getName());
        a.matches();
        b.matches();
        int byTime = a.group(2).compareTo(b.group(2));
        if (byTime != 0) {
            return byTime > 0;
        }
        return number(a) > number(b);
    }

    private static int number(Matcher matcher) {
        return matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
    }
}
