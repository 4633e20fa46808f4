package com.torsazo.android.common.api;

/**
 * The answer of a call made through a TorsazoApiClient.
 */
public interface Result {
    Status getStatus();
}
