/*
 * Serializable reply: status text, integer error code, data source name.
 */
package com.torsazo.health.companion.provider;

import java.io.Serializable;

public class CreateDataSourceResponse implements Serializable {
  public String status;
  public int err_code;
  public String data_source_name;
}
