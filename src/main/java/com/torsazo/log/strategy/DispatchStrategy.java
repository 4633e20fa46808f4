/*
 * Base for log dispatch strategies: each one reports whether dispatch can run, based on network
 * availability, and builds a BatchPayloadWriter from a string parameter map.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import companion.misc.NetworkUtils2;

public abstract class DispatchStrategy {
    public static final String PARAM_KEY_RETRY_TIMES = "retryTimes";
    public static final String PARAM_KEY_TOTAL_LINES = "totalLines";

    protected Context mContext;

    public DispatchStrategy(Context context) {
        this.mContext = context;
    }

    /**
     * Subclasses that keep this method count as enabled exactly when NetworkUtils2 reports an
     * available network.
     */
    public boolean isEnable() {
        return NetworkUtils2.isNetworkAvailable(mContext);
    }

    public abstract BatchPayloadWriter createBatchWriter(Map<String, String> params) throws IOException;
}
