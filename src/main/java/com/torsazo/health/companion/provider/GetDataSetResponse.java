package com.torsazo.health.companion.provider;

import java.io.Serializable;

/**
 * Response holding a data set.
 */
public class GetDataSetResponse implements Serializable {
  /**
   * Stays null unless assigned, so readers check it before use.
   */
  public DataSet data_set;
}
