package com.torsazo.android.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

import companion.misc.BrokerCallback;

/**
 * The binder a service hands out from onBind: a client asks it for the service's per-package stub
 * and gets it through a BrokerCallback. A subclass overrides the requests it serves; any other
 * request answers Status.ST_API_UNAVAILABLE. A client gets the broker of a bound binder through
 * asInterface: the broker itself in-process, else a proxy that sends the request over the binder.
 */
public abstract class MmsServiceBroker extends Binder implements IInterface {
    private static final String DESCRIPTOR = "com.torsazo.android.common.internal.IMmsServiceBroker";
    static final int TRANSACTION_BROKER_PUSH = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_BROKER_LOCATION = IBinder.FIRST_CALL_TRANSACTION + 1;

    public MmsServiceBroker() {
        attachInterface(this, DESCRIPTOR);
    }

    public static MmsServiceBroker asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof MmsServiceBroker) {
            return (MmsServiceBroker) local;
        }
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void brokerPushService(BrokerCallback callback, int version, String packageName)
            throws RemoteException {
        callback.onResult(Status.ST_API_UNAVAILABLE.getStatusCode(), null, null);
    }

    public void brokerLocationService(BrokerCallback callback, int version, String packageName)
            throws RemoteException {
        callback.onResult(Status.ST_API_UNAVAILABLE.getStatusCode(), null, null);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_BROKER_PUSH:
            case TRANSACTION_BROKER_LOCATION:
                data.enforceInterface(DESCRIPTOR);
                BrokerCallback callback = BrokerCallback.Stub.asInterface(data.readStrongBinder());
                int version = data.readInt();
                String packageName = data.readString();
                if (code == TRANSACTION_BROKER_PUSH) {
                    brokerPushService(callback, version, packageName);
                } else {
                    brokerLocationService(callback, version, packageName);
                }
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private static class Proxy extends MmsServiceBroker {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void brokerPushService(BrokerCallback callback, int version, String packageName)
                throws RemoteException {
            send(TRANSACTION_BROKER_PUSH, callback, version, packageName);
        }

        @Override
        public void brokerLocationService(BrokerCallback callback, int version, String packageName)
                throws RemoteException {
            send(TRANSACTION_BROKER_LOCATION, callback, version, packageName);
        }

        private void send(int code, BrokerCallback callback, int version, String packageName)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                data.writeInt(version);
                data.writeString(packageName);
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
