/*
 * Builds a JSON envelope for each tracked event from identity, product, location and dimension
 * settings kept in mutable fields, then passes the string to a Dispatcher. Setters can be called
 * in any order, and track reads whatever values are present when it runs.
 */
package com.torsazo.log.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.Cartographer;
import com.torsazo.log.Properties;
import com.torsazo.log.ValueMap;
import com.torsazo.log.dispatch.Dispatcher;

import java.io.IOException;
import java.util.TimeZone;

import companion.misc.Logger;

public class RegularAnalytics implements Analytics {

    private static final String TAG = "LogSDK";

    /**
     * While this is null, track logs and skips every event.
     */
    private @Nullable Dispatcher dispatcher;

    private String productName;
    private String appKey;

    /**
     * Both maps are optional, and each is left out of the envelope while null.
     */
    private ValueMap location;
    private ValueMap dimensions;

    private String deviceId;
    private ValueMap otherId;

    public void setDispatcher(@Nullable Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setProduct(@NonNull String productName, @NonNull String appKey) {
        this.productName = productName;
        this.appKey = appKey;
    }

    public void setDistinctId(String deviceId, ValueMap otherId) {
        this.deviceId = deviceId;
        this.otherId = otherId;
    }

    public void setLocation(ValueMap location) {
        this.location = location;
    }

    public void setDimensions(ValueMap dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public void track(@NonNull String eventName, @Nullable Properties properties) {
        if (dispatcher == null) {
            Logger.info(TAG, "No dispatcher, skip %s", eventName);
            return;
        }
        ValueMap valueMap = new ValueMap();
        valueMap.put("sdk_version", "1.0.1");
        // Wall-clock milliseconds, sent as a string.
        valueMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The raw offset ignores daylight saving, and integer division truncates toward zero:
        // UTC+5:30 (19800000 ms) gives 5, and UTC-3:30 gives -3.
        valueMap.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000); // hour
        valueMap.put("product_type", productName);
        valueMap.put("appkey", appKey);

        // device_id is written even when null, unlike other_id, location and dimensions, which are
        // only added when set.
        valueMap.put("device_id", deviceId);
        if (otherId != null) {
            valueMap.put("other_id", otherId);
        }

        if (location != null) {
            valueMap.put("location", location);
        }
        if (dimensions != null) {
            valueMap.put("dimensions", dimensions);
        }
        valueMap.put("event", eventName);
        // Properties are put as given, including null.
        valueMap.put("properties", properties);
        try {
            String json = Cartographer.INSTANCE.toJson(valueMap);
            dispatcher.enqueue(json);
        } catch (IOException e) {
            Logger.error(TAG, "Can't serialize options map %s", e, valueMap);
        }
    }
}
