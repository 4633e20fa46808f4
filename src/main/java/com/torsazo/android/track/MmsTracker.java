package com.torsazo.android.track;

import android.content.Context;
import android.os.SystemClock;

import com.torsazo.log.Analytics;
import com.torsazo.log.Properties;

import companion.misc.Logger3;
import companion.misc.TrackerConfigFactory;

/**
 * Process-wide tracker of the node and push services' events (the push and cloud-sync
 * statistics, the node service's start and stop). Events tracked before init are dropped.
 */
public class MmsTracker {
    private static final String TAG = "MmsTracker";
    private static final MmsTracker INSTANCE = new MmsTracker();

    private volatile Analytics analytics;
    private long startMillis;
    private boolean started;

    private MmsTracker() {
    }

    public static MmsTracker getInstance() {
        return INSTANCE;
    }

    public void init(Analytics analytics) {
        this.analytics = analytics;
    }

    /** Uses the Analytics that TrackerConfigFactory hands out for this process. */
    public void init(Context context) {
        init(TrackerConfigFactory.create(context));
    }

    /**
     * The node service started; a repeated start before stop is ignored.
     */
    public synchronized void start(Context service) {
        if (started) {
            return;
        }
        started = true;
        startMillis = SystemClock.elapsedRealtime();
        Properties properties = new Properties();
        properties.put("service", service == null ? null : service.getClass().getName());
        track("mms_start", properties);
    }

    /**
     * The node service stopped; reports how long it ran since start.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        Properties properties = new Properties();
        properties.put("run_time_millis", SystemClock.elapsedRealtime() - startMillis);
        track("mms_stop", properties);
    }

    public void track(String event, Properties properties) {
        Analytics current = analytics;
        if (current == null) {
            Logger3.warn(TAG, "Not initialized, drop %s", event);
            return;
        }
        current.track(event, properties);
    }
}
