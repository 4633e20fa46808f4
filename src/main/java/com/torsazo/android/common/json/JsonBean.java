package com.torsazo.android.common.json;

/**
 * Marks a class whose instances are read from and written to JSON by field name.
 */
public interface JsonBean {
}
