package com.torsazo.health.companion.provider;

import java.io.Serializable;

/**
 * Request carrying the data set to patch.
 */
public class PatchDataSetRequest implements Serializable {
  /**
   * This is the only field; it stays null until assigned.
   */
  public DataSet data_set;
}
