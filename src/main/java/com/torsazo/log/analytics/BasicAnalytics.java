/*
 * Holds a single process-wide RegularAnalytics set up with the device id, a product name and key,
 * and a buffered dispatcher. init must run once before any call to get.
 */
package com.torsazo.log.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.log.dispatch.BufferedDispatcher;
import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;

import companion.misc.DeviceIdHelper;

/**
 * A useful analytics, works out-of-box.
 *
 * <p><b>Usage:</b> (at your application's onCreate)</p>
 * <pre class="prettyprint">
 * <b>AppClass</b>::onCreate() {
 * ...
 * BasicAnalytics.init(this, PRODUCT, APPKEY);
 * ...
 * }</pre>
 *
 * <p>Afterwards the instance is available through {@link BasicAnalytics#get()}.</p>
 */
public class BasicAnalytics extends RegularAnalytics {

    private static BasicAnalytics sInstance;

    public static void init(Context context,
                            @NonNull String productName, @NonNull String appKey) {
        // A second init throws instead of replacing the instance, so every caller of get sees the
        // same setup.
        if (sInstance != null) {
            throw new IllegalStateException("BasicAnalytics already initialized.");
        }
        // The application context is passed so the singleton does not keep the caller's own
        // context.
        sInstance = new BasicAnalytics(context.getApplicationContext(), productName, appKey);
    }

    public static BasicAnalytics get() {
        // Calling get before init is reported as a NullPointerException.
        if (sInstance == null) {
            throw new NullPointerException("BasicAnalytics not initialized.");
        }
        return sInstance;
    }

    private BasicAnalytics(Context context,
                           @NonNull String productName, @NonNull String appKey) {
        // otherId is null, so events from this instance carry no other_id field.
        setDistinctId(DeviceIdHelper.getDeviceId(context), null);
        setProduct(productName, appKey);
        // Events are queued through a buffered dispatcher named torsazo_log, using the analytics
        // executor and TorsazoDispatchStrategy.
        setDispatcher(BufferedDispatcher.create(context, new Utils.AnalyticsExecutorService(), "torsazo_log",
                new TorsazoDispatchStrategy(context)));
    }

}
