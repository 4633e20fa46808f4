package com.torsazo.android.common;

import com.torsazo.android.common.api.Status;

/**
 * The outcome of connecting an Api (onConnectionFailed) or a whole client (blockingConnect).
 */
public class ConnectionResult {
    private final Status status;

    public ConnectionResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + status + "}";
    }
}
