/*
 * Builds and connects one shared API client on first use, adding the settings, location, constants
 * and push APIs, and hands it out through static accessors. init does nothing once a client
 * exists, so the first context passed is the one used. getInstance() throws NotInitException
 * before init, while getInstance(Context) initializes on demand. destroy disconnects and clears
 * the client, after which init can build a new one. When the connection comes up, onConnected sets
 * push up for an Android phone, turns pairing on and stores a fixed connection configuration.
 */
package com.torsazo.companion;

import android.content.Context;
import android.os.Bundle;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.watch.exception.NotInitException;

import companion.misc.ApiConstants;
import companion.misc.LocationServices;
import companion.misc.Logger2;
import companion.misc.PushServices;
import companion.misc.SettingsStore;

/**
 * Holds one process-wide TorsazoApiClient. The single static instance is its connection callback
 * and failure listener.
 */
public class TorsazoClient implements TorsazoApiClient.ConnectionCallbacks,
                                     TorsazoApiClient.OnConnectionFailedListener {

  private static final String TAG = "TorsazoClient";
  private static TorsazoApiClient torsazoApiClient = null;

  private Context mContext;

  /**
   * Created when the class loads, so the callbacks object exists before init passes it to the
   * builder.
   */
  private static TorsazoClient instance = new TorsazoClient();

  public static void init(Context context) {
    if (torsazoApiClient == null) {
      instance.mContext = context;
      torsazoApiClient =
          new TorsazoApiClient.Builder(context).addApi(SettingsStore.api)
              .addApi(LocationServices.api).addApi(ApiConstants.api).addApi(PushServices.api)
              .addConnectionCallbacks(instance).addOnConnectionFailedListener(instance).build();
      // connect() is started right after building. onConnected runs later through this class's
      // callbacks.
      torsazoApiClient.connect();
    }
  }

  public static TorsazoApiClient getInstance() throws NotInitException {
    if (torsazoApiClient == null) {
      throw new NotInitException();
    }
    return torsazoApiClient;
  }

  public static TorsazoApiClient getInstance(Context context) {
    init(context);
    return torsazoApiClient;
  }

  /**
   * Requires a live client, so call it only after init and before any other destroy.
   */
  public static void destroy() {
    torsazoApiClient.disconnect();
    torsazoApiClient = null;
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {

  }

  @Override
  public void onConnected(Bundle bundle) {
    Logger2.i(TAG, "onConnected()");

    PushConfig pushConfig = new PushConfig(PushApi.DeviceType.PHONE_ANDROID);
    PushServices.pushApi.configure(torsazoApiClient, pushConfig);

    // Pairing is enabled before the connection configuration is stored, both through the client
    // that just connected.
    SettingsStore.pairingFlagStore.setPairingEnabled(torsazoApiClient, true);
    ConnectionConfiguration connectionConfiguration =
        new ConnectionConfiguration("", "", 1, 5002, true);
    SettingsStore.pairingFlagStore.setConnectionConfig(torsazoApiClient, connectionConfiguration);
  }

  @Override
  public void onConnectionSuspended(int cause) {

  }
}
