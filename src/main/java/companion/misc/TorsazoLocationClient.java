/*
 * Connects to an external location service through a bound service and Messenger messages, and
 * feeds its locations into LocationServiceStub. start resets all state, registers this client's
 * own listener with LocationServiceStub, then starts and binds the service; bind success sets the
 * connected flag. Subscriptions made before the service connects wait in a queue and are sent once
 * onServiceConnected has a Messenger. Each subscription gets its own Handler, whose Messenger
 * receives replies on the given looper. The request lists are guarded by one lock.
 */
package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.location.FusedLocationListener;
import com.torsazo.wear.location.FusedLocationRequest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class TorsazoLocationClient {

    /**
     * Lazily created under the class lock by getInstance and never reset.
     */
    private static TorsazoLocationClient sTorsazoLocationManager;
    private Context context;
    private final ServiceConnection serviceConnection = new LocationServiceConnection();
    private final Object lock = new Object();
    /**
     * Subscriptions waiting for the service connection; onServiceConnected drains them into
     * activeRequests.
     */
    private final Queue<ListenerHandler> pendingRequests = new ArrayDeque<>();
    /**
     * Subscriptions already sent to the service; stop and start send each an unsubscribe message
     * before clearing.
     */
    private final List<ListenerHandler> activeRequests = new ArrayList<>();
    private Messenger messenger = null;
    private Looper looper = null;
    /**
     * Reflects whether bindService succeeded, not whether the service is connected yet; subscribe,
     * updateRequest and removeRequest do nothing while it is false.
     */
    private boolean connected = false;

    /**
     * The client's own listener, used for the request made on connect and registered with
     * LocationServiceStub; each location is saved through LocationServiceStub with the context
     * given to start.
     */
    private FusedLocationListener listener = new FusedLocationListener() {

        @Override
        public void onLocationError(int errorCode, String errorMsg) {
            if (Log.isLoggable("LocationService", Log.DEBUG)) {
                Log.d("LocationService", "onLocationError " + errorCode + " " + errorMsg);
            }
        }

        @Override
        public void onLocationChanged(FusedLocationInfo fusedLocationInfo) {
            if (Log.isLoggable("LocationService", Log.DEBUG)) {
                Log.d("LocationService", "onLocationChanged (Mars) Lat "
                        + fusedLocationInfo.getLatitude() + " Lon "
                        + fusedLocationInfo.getLongitude());
            }

            LocationServiceStub.saveLocation(fusedLocationInfo, context);
        }
    };

    private TorsazoLocationClient() {
    }

    public static synchronized TorsazoLocationClient getInstance() {
        if (sTorsazoLocationManager == null) {
            sTorsazoLocationManager = new TorsazoLocationClient();
        }
        return sTorsazoLocationManager;
    }

    /**
     * Must be called before any subscription: the looper given here is the one every later
     * ListenerHandler runs on, and a subscribe before start finds connected false and is dropped.
     */
    public void start(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        synchronized (lock) {
            for (ListenerHandler listenerHandler : activeRequests) {
                unsubscribeListener(listenerHandler);
            }
            activeRequests.clear();
            pendingRequests.clear();
            connected = false;
        }
        messenger = null;

        LocationServiceStub.setFusedListener(listener);

        final Intent service =
                new Intent("com.torsazo.ticwear.locationservice.LOCATION");
        service.setPackage("com.torsazo.ticwear.locationservice");

        this.context.startService(service);

        // The connection callback arrives later on the main thread, so subscriptions made before
        // then are queued.
        connected = this.context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i("LocationService",
                "Start and bind Torsazo Location Service, the bind result is " + connected);
    }

    /**
     * Creates a handler for the listener. With no Messenger yet it waits in the queue; otherwise
     * it joins the active list and the subscribe message is sent at once. Nothing happens if start
     * has not bound the service.
     */
    public void subscribe(FusedLocationRequest request, FusedLocationListener listener) {
        Log.i("LocationService", request.toString());
        if (connected) {
            synchronized (lock) {
                ListenerHandler listenerHandler =
                        new ListenerHandler(looper, request, listener);
                if (messenger == null) {
                    pendingRequests.add(listenerHandler);
                } else {
                    activeRequests.add(listenerHandler);
                    subscribeListener(listenerHandler);
                }
            }
        }
    }

    /**
     * Sends the new request as a message with code 3 and no reply Messenger, but only for a
     * listener already known by identity; the stored ListenerHandler keeps its original request.
     * If the service is not connected yet, the change is not queued.
     */
    public void updateRequest(FusedLocationRequest request, FusedLocationListener listener) {
        if (connected) {
            synchronized (lock) {
                Log.d("LocationService", "add config " + request.toString());
                ListenerHandler listenRecord = findListener(listener);
                if (listenRecord == null) {
                    Log.d("LocationService", "no such listener: " + listener);
                    return;
                }
                if (messenger != null) {
                    try {
                        messenger.send(toSubscribeMessage(request));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works like updateRequest but with code 4; the listener's handler stays in its list, so
     * findListener still finds it afterwards.
     */
    public void removeRequest(FusedLocationRequest request, FusedLocationListener listener) {
        if (connected) {
            Log.i("LocationService", "remove config " + request.toString());
            synchronized (lock) {
                ListenerHandler listenRecord = findListener(listener);
                if (listenRecord == null) {
                    Log.i("LocationService", "no such listener: " + listener);
                    return;
                }
                if (messenger != null) {
                    try {
                        messenger.send(toUnsubscribeMessage(request));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void unsubscribeListener(ListenerHandler listenerHandler) {
        if (Log.isLoggable("LocationService", Log.DEBUG)) {
            Log.d("LocationService", "Disconnecting listener: " + listenerHandler.listener);
        }
        try {
            messenger.send(listenerHandler.buildUnsubscribe());
        } catch (RemoteException e) {
            Log.d("LocationService", "Error unsubscribing listener.", e);
        }
    }

    /**
     * Compares by reference, pending queue first; if the same listener object was subscribed
     * twice, only the first handler matches.
     */
    private ListenerHandler findListener(FusedLocationListener listener) {
        for (ListenerHandler listenerHandler : pendingRequests) {
            if (listenerHandler.listener == listener) {
                return listenerHandler;
            }
        }
        for (ListenerHandler listenerHandler : activeRequests) {
            if (listenerHandler.listener == listener) {
                return listenerHandler;
            }
        }
        return null;
    }

    /**
     * Unsubscribes every active handler, clears both lists, and unbinds only if start had bound
     * the service; the connected flag is read and cleared under the lock, so unbinding happens
     * once.
     */
    public void stop() {
        boolean bound;
        synchronized (lock) {
            bound = connected;
            for (ListenerHandler listenerHandler : activeRequests) {
                unsubscribeListener(listenerHandler);
            }
            activeRequests.clear();
            pendingRequests.clear();
            connected = false;
        }
        if (bound) {
            final Intent service =
                    new Intent("com.torsazo.ticwear.locationservice.LOCATION");
            service.setPackage("com.torsazo.ticwear.locationservice");

            context.unbindService(serviceConnection);
            messenger = null;
            Log.i("LocationService", "Stop and unbind Torsazo Location Service");
        }
    }

    private void subscribeListener(ListenerHandler listenerHandler) {
        Log.d("LocationService", "subscribeListenerHandler");
        if (messenger == null) {
            Log.e("LocationService", "Not currently connected, cannot subscribe");
        } else {
            try {
                messenger.send(listenerHandler.buildSubscribe());
            } catch (RemoteException e) {
                Log.d("LocationService", "Error subscribing listener.", e);
            }
        }
    }

    Message toSubscribeMessage(FusedLocationRequest request) {
        Message msg = new Message();
        msg.what = 3;
        msg.setData(request.toBundle());
        msg.replyTo = null;
        return msg;
    }

    Message toUnsubscribeMessage(FusedLocationRequest request) {
        Message msg = new Message();
        msg.what = 4;
        msg.setData(request.toBundle());
        msg.replyTo = null;
        return msg;
    }

    class LocationServiceConnection implements ServiceConnection {

        private LocationServiceConnection() {
        }

        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder service) {
            if (Log.isLoggable("LocationService", Log.DEBUG)) {
                Log.d("LocationService", "Service connected: " + className);
            }

            // The messenger is set before the client's own subscribe so that request goes straight
            // to the active list and is sent, rather than joining the queue being drained.
            synchronized (lock) {
                messenger = new Messenger(service);
                FusedLocationRequest request = new FusedLocationRequest();
                request.setId("MMS");
                // Java monitors are reentrant, so subscribe taking the same lock inside this block
                // does not deadlock.
                subscribe(request, listener);

                while (!pendingRequests.isEmpty()) {
                    ListenerHandler listenerHandler = pendingRequests.remove();
                    activeRequests.add(listenerHandler);
                    subscribeListener(listenerHandler);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            if (Log.isLoggable("LocationService", Log.DEBUG)) {
                Log.d("LocationService", "Disconnected from: " + className);
            }
            // Handlers are dropped without unsubscribe messages because no Messenger remains;
            // connected stays true, so new subscriptions queue for a later onServiceConnected.
            synchronized (lock) {
                messenger = null;
                activeRequests.clear();
                pendingRequests.clear();
            }
        }
    }

    /**
     * One per subscription; its replyMessenger is attached to subscribe and unsubscribe messages
     * so that replies to them come back to this handler on the client's looper.
     */
    static class ListenerHandler extends Handler {

        private final Messenger replyMessenger = new Messenger(this);
        private final FusedLocationRequest request;
        private final FusedLocationListener listener;

        public ListenerHandler(final Looper looper,
                FusedLocationRequest request, FusedLocationListener listener) {
            super(looper);
            this.request = request;
            this.listener = listener;
        }

        Message buildSubscribe() {
            Message msg = new Message();
            msg.what = 1;
            msg.setData(request.toBundle());
            msg.replyTo = replyMessenger;
            return msg;
        }

        /**
         * Carries no request data, only the reply Messenger.
         */
        Message buildUnsubscribe() {
            Message msg = new Message();
            msg.what = 2;
            msg.replyTo = replyMessenger;
            return msg;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 5:
                    Bundle data = msg.getData();
                    if (data == null) {
                        Log.w("LocationService", "Received message with no data");
                        break;
                    }
                    FusedLocationInfo info = new FusedLocationInfo().fromBundle(data);

                    if (Log.isLoggable("LocationService", Log.DEBUG)) {
                        Log.d("LocationService", "Received location message: " + msg.getData());
                    }

                    Log.i("LocationService", "code: " + info.getErrorCode() + " messgae: " + info.getErrorMsg());

                    // A location is delivered only when the error code is -1 and the message is
                    // exactly NO_ERROR; any other pair, including -1 with another message, goes to
                    // onLocationError.
                    if (info.getErrorCode()==-1 && info.getErrorMsg().equals("NO_ERROR")) {
                        listener.onLocationChanged(info);
                    } else {
                        listener.onLocationError(info.getErrorCode(), info.getErrorMsg());
                    }

                    break;
                default:
                    Log.w("LocationService", "Unsupported message type: " + msg.what);
                    break;
            }
        }
    }
}
