package com.torsazo.android.common.api;

/**
 * Receives the result of a PendingResult on the looper of the client that ran the call.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
