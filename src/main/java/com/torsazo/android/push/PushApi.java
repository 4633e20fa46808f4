/*
 * Declares the push client API: configuring push with a PushConfig and binding an alias for a
 * client, each giving a PendingResult<Status>, plus a device-type enum that classifies the
 * platform.
 */
package com.torsazo.android.push;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.internal.PushConfig;

public interface PushApi {

    /**
     * The device type.
     */
    enum DeviceType {
        WATCH_ANDROID,
        PHONE_ANDROID,
        WATCH_IOS,
        UNKNOWN;

        /**
         * WATCH_ANDROID counts as both Android and watch, WATCH_IOS only as a watch, and UNKNOWN
         * as neither.
         */
        public boolean isAndroidDevice() {
            return (this == PHONE_ANDROID || this == WATCH_ANDROID);
        }

        public boolean isWatchDevice() {
            return (this == WATCH_ANDROID || this == WATCH_IOS);
        }
    }

    PendingResult<Status> configure(TorsazoApiClient client,
            PushConfig pushConfig);

    PendingResult<Status> bindAlias(TorsazoApiClient apiClient, String alias);
}
