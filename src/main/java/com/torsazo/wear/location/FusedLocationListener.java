package com.torsazo.wear.location;

/**
 * Hears the fused-location app: a fix, or an error code with its message.
 */
public interface FusedLocationListener {
    void onLocationChanged(FusedLocationInfo info);

    void onLocationError(int errorCode, String errorMsg);
}
