package com.torsazo.android.common.api;

public interface Releasable {
    void release();
}
