package com.torsazo.android.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The result of a call that is answered later.
 */
public interface PendingResult<R> {
    /**
     * Blocks until the call has answered.
     */
    R await();

    /**
     * Blocks at most the given time; a call that has not answered by then answers a result whose
     * status is Status.ST_TIMEOUT.
     */
    R await(long time, TimeUnit unit);

    /**
     * The callback runs once, on the looper of the client that ran the call.
     */
    void setResultCallback(ResultCallback<? super R> callback);

    /**
     * As setResultCallback(callback), but a call that has not answered within the given time
     * answers a result whose status is Status.ST_TIMEOUT.
     */
    void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit);
}
