/*
 * Sends tracked events from this app to a separate log service over binder without blocking the
 * caller. track() wraps each event in an AppTrack message and posts it to a LogHandler running on
 * its own background thread. That handler checks that the service exists, blocks until the client
 * is connected, serializes the properties to JSON through Cartographer and makes the remote call.
 * One instance per process holds only the application context, and the service client factory is
 * read once, when the first track() creates the handler.
 */
package com.torsazo.log.ipc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.torsazo.log.Analytics;
import com.torsazo.log.Cartographer;
import com.torsazo.log.Properties;

import java.io.IOException;

import companion.misc.Logger3;
import companion.misc.Preconditions;
import companion.misc.ServiceClient;

/**
 * Analytics implementation to communicate to the bound service.
 */
public class ClientAnalytics implements Analytics {
  private static final String TAG = "LogSDK";
  private static final int MSG_TRACK_LOG = 1;

  @SuppressLint("StaticFieldLeak") // Only application context is held.
  private static volatile ClientAnalytics sInstance;

  private final Context context;

  /**
   * Double-checked locking on the volatile field creates the singleton only once; the context
   * passed to later calls is ignored, so the first caller's application context is kept.
   */
  public static ClientAnalytics with(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }
    if (sInstance == null) {
      synchronized (ClientAnalytics.class) {
        if (sInstance == null) {
          sInstance = new ClientAnalytics(context.getApplicationContext());
        }
      }
    }
    return sInstance;
  }

  private ClientAnalytics(Context context) {
    // Saved application context to avoid memory leak.
    this.context = context;
  }

  /**
   * Only read when the first track() builds the handler, so a factory set after that has no effect
   * on the existing connection.
   */
  @NonNull private ServiceClientFactory serviceClientFactory = new DefaultServiceClientFactory();
  /**
   * Created lazily so the background thread and service client are not set up until something is
   * tracked; volatile for the double-checked creation in track().
   */
  private volatile Handler logHandler;

  @Override public void track(@NonNull String action, @Nullable Properties properties) {
    if (logHandler == null) {
      synchronized (this) {
        if (logHandler == null) {
          logHandler = new LogHandler(serviceClientFactory.create(context));
        }
      }
    }
    // The message targets the handler, so sendToTarget queues it on the handler's thread and
    // track() returns without waiting for binding or the remote call.
    AppTrack appTrack = new AppTrack(action, properties);
    Message.obtain(logHandler, MSG_TRACK_LOG, appTrack).sendToTarget();
  }

  public void setServiceClientFactory(@NonNull ServiceClientFactory serviceClientFactory) {
    Preconditions.checkNotNull(serviceClientFactory);
    this.serviceClientFactory = serviceClientFactory;
  }

  /**
   * Creates the {@link ServiceClient} for the log service.
   */
  public interface ServiceClientFactory {
    @NonNull ServiceClient<ILogService> create(@NonNull Context context);
  }

  /**
   * Default {@link ServiceClient} factory.
   */
  static class DefaultServiceClientFactory implements ServiceClientFactory {
    private DefaultServiceClientFactory() {}

    @Override public @NonNull ServiceClient<ILogService> create(@NonNull Context context) {
      return new LogServiceClient(context);
    }
  }

  /**
   * App track data.
   */
  static final class AppTrack {
    @NonNull public String event;
    @Nullable public Properties properties;

    private AppTrack(@NonNull String event, @Nullable Properties properties) {
      this.event = event;
      this.properties = properties;
    }
  }

  /**
   * Log service client implementation.
   */
  static class LogServiceClient extends ServiceClient<ILogService> {
    private LogServiceClient(Context context) {
      super(context, "logsdk");
    }

    /**
     * The service is identified only by this action string, not by a component name.
     */
    @Override protected Intent getServiceIntent() {
      return new Intent("com.torsazo.android.log.BIND");
    }

    // Stub returns null for a null binder.
    @Override @Nullable protected ILogService asInterface(IBinder binder) {
      return ILogService.Stub.asInterface(binder);
    }
  }

  /**
   * Sends the {@link AppTrack} of a message to the log service.
   *
   * The handler runs in a standalone thread with background priority.
   */
  static class LogHandler extends Handler {
    private final ServiceClient<ILogService> serviceClient;

    private LogHandler(ServiceClient<ILogService> logServiceClient) {
      super(createThreadLooper());
      this.serviceClient = logServiceClient;
    }

    /**
     * Starts a dedicated HandlerThread at background priority and returns its looper; getLooper()
     * waits until the thread has prepared it, so the handler can be built right away.
     */
    private static Looper createThreadLooper() {
      HandlerThread logServiceBindThread =
          new HandlerThread("LogServiceBind", Process.THREAD_PRIORITY_BACKGROUND);
      logServiceBindThread.start();
      return logServiceBindThread.getLooper();
    }

    /**
     * Runs on the background thread and handles messages one at a time in order, so blocking in
     * waitForConnected delays later queued events, not the app.
     */
    @Override public void handleMessage(Message msg) {
      if (msg.what == MSG_TRACK_LOG) {
        AppTrack appTrack = (AppTrack) msg.obj;
        // When no app provides the service, the event is dropped instead of being kept for later.
        if (!serviceClient.isServiceExist()) {
          Logger3.warn(TAG, "Log service not exist, skip message %s", appTrack.event);
          return;
        }
        // Blocking if not connected (state 3).
        if (serviceClient.getConnectState() != 3) {
          serviceClient.waitForConnected();
        }
        ILogService logService = serviceClient.getService();
        // Message.obtain(msg) copies what, obj and target, so the copy goes back on this handler's
        // queue behind any queued events and runs the whole check again.
        if (logService == null) {
          Logger3.error(TAG, "Log service still null after connect, may be disconnected?");
          // Service disconnected. Retry.
          Message.obtain(msg).sendToTarget();
        } else {
          sendToService(logService, appTrack);
        }
      }
    }

    /**
     * Absent properties are sent as an empty string instead of null. Remote, JSON and all other
     * exceptions are logged and swallowed, so a failing event does not stop the handler thread or
     * the events after it.
     */
    @WorkerThread private void sendToService(@NonNull ILogService logService, @NonNull AppTrack appTrack) {
      try {
        String propertiesJson = "";
        if (appTrack.properties != null) {
          propertiesJson = Cartographer.INSTANCE.toJson(appTrack.properties);
        }
        logService.track(appTrack.event, propertiesJson);
      } catch (RemoteException e) {
        Logger3.info(TAG, "Remote exception when track %s", e, appTrack.event);
      } catch (IOException e) {
        Logger3.debug(TAG, "Properties format error. %s: %s", e,
            appTrack.event, appTrack.properties);
      } catch (Exception e) {
        // Prevent crashes from old log sdk.
        Logger3.debug(TAG, "Old log sdk", e);
      }
    }
  }
}
