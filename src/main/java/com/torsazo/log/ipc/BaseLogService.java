/*
 * Exposes one ILogService binder that every client bind receives; each incoming track call is
 * logged and then forwarded to the subclass's track implementation.
 */
package com.torsazo.log.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import companion.misc.Logger3;

/**
 * Base class for log service.
 */
public abstract class BaseLogService extends Service {
  private final IBinder binder = new ILogService.Stub() {
    @Override
    public void track(String action, String propertiesJson) throws RemoteException {
      Logger3.debug("LogSDK", "Track event in service: %s: %s", action, propertiesJson);
      BaseLogService.this.track(action, propertiesJson);
    }
  };

  /**
   * Final so subclasses cannot replace the binder; every bind gets the same stub, so all clients
   * reach the one abstract track method.
   */
  @Nullable @Override public final IBinder onBind(Intent intent) {
    return binder;
  }

  public abstract void track(@NonNull String action, @Nullable String propertiesJson);

}
