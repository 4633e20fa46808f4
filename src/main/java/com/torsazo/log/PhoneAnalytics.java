/*
 * Process-wide entry point that creates one LogDispatcher backed by a PhoneDispatchStrategy and
 * forwards events to it. An event is either a raw line or a Track built from an event name,
 * default device options and the caller's properties.
 */
package com.torsazo.log;

import android.content.Context;
import android.os.Build;

import com.torsazo.log.strategy.PhoneDispatchStrategy;
import com.torsazo.log.util.Utils;
import com.torsazo.wear.util.DeviceIdUtil;

/**
 * Phone Analytics
 */
public class PhoneAnalytics {

    // 单例
    static PhoneAnalytics mSingleton;

    final Context mContext;
    final LogDispatcher mDispatcher;
    final PhoneDispatchStrategy mStrategy;

    /**
     * The context of the first call fixes the application context for the whole process; later
     * calls only check their context for null.
     */
    public static PhoneAnalytics with(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        if (mSingleton == null) {
            synchronized (PhoneAnalytics.class) {
                if (mSingleton == null) {
                    mSingleton = new PhoneAnalytics(context);
                }
            }
        }

        return mSingleton;
    }

    PhoneAnalytics(Context context) {
        mContext = context.getApplicationContext();
        mStrategy = new PhoneDispatchStrategy(mContext);
        // Queue file "torsazo_log", a periodic flush every 30 * 1000 = 30000 ms, and an upload
        // once 20 entries are queued.
        mDispatcher = LogDispatcher.create(mContext, new Utils.AnalyticsExecutorService(),
                "torsazo_log", mStrategy, 30 * 1000, 20);
    }

    public void updateLocation(String location) {
        mStrategy.updateLocation(location);
    }


    public void track(String log) {
        if (mDispatcher != null) {
            mDispatcher.enqueue(log);
        }
    }

    public void track(String event, Properties properties) {
        track(event, null, properties);
    }

    /**
     * Default options are put first and the caller's options after them; with null options only
     * the defaults are sent.
     */
    public void track(String event, Options options, Properties properties) {
        final Options allOptions = new Options();
        allOptions.put("timestamp", String.valueOf(System.currentTimeMillis()));
        allOptions.put("phone_device_id", DeviceIdUtil.getPhoneDeviceId(mContext));
        allOptions.put("phone_device_type", Build.MODEL);
        allOptions.put("phone_system_fingerprint", Build.FINGERPRINT);

        if (options != null) {
            allOptions.putAll(options);
        }

        Track track = new Track(event, allOptions, properties);
        mDispatcher.enqueue(track);
    }

}
