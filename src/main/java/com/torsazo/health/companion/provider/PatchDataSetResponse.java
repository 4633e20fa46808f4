/*
 * Serializable patch reply holding a status string and integer error code.
 */
package com.torsazo.health.companion.provider;

import java.io.Serializable;

public class PatchDataSetResponse implements Serializable {
  public String status;
  public int err_code;
}
