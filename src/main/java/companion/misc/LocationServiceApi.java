package companion.misc;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.torsazo.android.location.internal.LocationRequestInternal;

/**
 * The location service a client gets from LocationServiceBroker: the last fix, updates to a
 * listener or a PendingIntent, and addresses reported back. Calls that answer a status do so
 * through the LocationCallback.
 */
public interface LocationServiceApi extends IInterface {
    Location getLastLocation() throws RemoteException;

    void requestIntentUpdates(LocationCallback callback, LocationRequestInternal request,
            PendingIntent callbackIntent) throws RemoteException;

    void requestListenerUpdates(LocationCallback callback, LocationRequestInternal request,
            LocationListener2 listener) throws RemoteException;

    void removeLocationListener(LocationCallback callback, LocationListener2 listener) throws RemoteException;

    void removeIntentUpdates(LocationCallback callback, PendingIntent callbackIntent) throws RemoteException;

    void reportAddress(LocationCallback callback, Address address) throws RemoteException;

    abstract class Stub extends Binder implements LocationServiceApi {
        static final String DESCRIPTOR = "com.torsazo.android.location.internal.ILocationService";
        static final int TRANSACTION_GET_LAST_LOCATION = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_REQUEST_INTENT_UPDATES = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_REQUEST_LISTENER_UPDATES = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_REMOVE_LOCATION_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_REMOVE_INTENT_UPDATES = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_REPORT_ADDRESS = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static LocationServiceApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof LocationServiceApi) {
                return (LocationServiceApi) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_GET_LAST_LOCATION || code > TRANSACTION_REPORT_ADDRESS) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_GET_LAST_LOCATION) {
                Location location = getLastLocation();
                reply.writeNoException();
                writeOptional(reply, location);
                return true;
            }
            LocationCallback callback =
                    LocationCallback.LocationCallbackStub.asInterface(data.readStrongBinder());
            switch (code) {
                case TRANSACTION_REQUEST_INTENT_UPDATES:
                    requestIntentUpdates(callback, readOptional(data, LocationRequestInternal.CREATOR),
                            PendingIntent.readPendingIntentOrNullFromParcel(data));
                    break;
                case TRANSACTION_REQUEST_LISTENER_UPDATES:
                    requestListenerUpdates(callback, readOptional(data, LocationRequestInternal.CREATOR),
                            LocationListener2.LocationListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_REMOVE_LOCATION_LISTENER:
                    removeLocationListener(callback,
                            LocationListener2.LocationListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_REMOVE_INTENT_UPDATES:
                    removeIntentUpdates(callback, PendingIntent.readPendingIntentOrNullFromParcel(data));
                    break;
                default:
                    reportAddress(callback, readOptional(data, Address.CREATOR));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        static void writeOptional(Parcel parcel, Parcelable value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static <T> T readOptional(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        static class Proxy implements LocationServiceApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Location getLastLocation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GET_LAST_LOCATION, data, reply, 0);
                    reply.readException();
                    return readOptional(reply, Location.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestIntentUpdates(LocationCallback callback, LocationRequestInternal request,
                    PendingIntent callbackIntent) throws RemoteException {
                Parcel data = start(callback);
                writeOptional(data, request);
                PendingIntent.writePendingIntentOrNullToParcel(callbackIntent, data);
                send(TRANSACTION_REQUEST_INTENT_UPDATES, data);
            }

            @Override
            public void requestListenerUpdates(LocationCallback callback, LocationRequestInternal request,
                    LocationListener2 listener) throws RemoteException {
                Parcel data = start(callback);
                writeOptional(data, request);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_REQUEST_LISTENER_UPDATES, data);
            }

            @Override
            public void removeLocationListener(LocationCallback callback, LocationListener2 listener)
                    throws RemoteException {
                Parcel data = start(callback);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_REMOVE_LOCATION_LISTENER, data);
            }

            @Override
            public void removeIntentUpdates(LocationCallback callback, PendingIntent callbackIntent)
                    throws RemoteException {
                Parcel data = start(callback);
                PendingIntent.writePendingIntentOrNullToParcel(callbackIntent, data);
                send(TRANSACTION_REMOVE_INTENT_UPDATES, data);
            }

            @Override
            public void reportAddress(LocationCallback callback, Address address) throws RemoteException {
                Parcel data = start(callback);
                writeOptional(data, address);
                send(TRANSACTION_REPORT_ADDRESS, data);
            }

            private Parcel start(LocationCallback callback) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
