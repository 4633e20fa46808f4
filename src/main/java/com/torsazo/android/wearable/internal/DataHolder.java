package com.torsazo.android.wearable.internal;

/**
 * Marker for the data a DataBuffer was made from; the buffers of this app hold their items in a list.
 */
public class DataHolder {
}
