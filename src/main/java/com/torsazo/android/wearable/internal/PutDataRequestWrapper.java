package com.torsazo.android.wearable.internal;

import com.torsazo.android.wearable.PutDataRequest;

public class PutDataRequestWrapper {

  /**
   * Calls setUrgent() on a new InnerPutDataRequest copy, not on the given request.
   */
  public static PutDataRequest wrap(PutDataRequest putDataRequest) {
    return InnerPutDataRequest.wrap(putDataRequest).setUrgent();
  }
}
