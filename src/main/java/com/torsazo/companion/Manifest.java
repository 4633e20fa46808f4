/*
 * Holds the names of two custom permissions as string constants for code to use.
 */
package com.torsazo.companion;

public final class Manifest {
  public static final class permission {
    public static final String DATA_TRANSFER = "torsazo.permission.DATA_TRANSFER";
    public static final String WEARABLE = "torsazo.permission.WEARABLE";
  }
}
