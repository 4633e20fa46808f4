package companion.misc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.push.internal.PushConfig;

/**
 * The push service a client gets from PushService's broker, one stub per client package
 * (PushServiceStub). Each call answers through its PushCallback.
 */
public interface PushServiceAidl extends IInterface {
    void addListener(PushCallback callback, PushListener listener) throws RemoteException;

    void removeListener(PushCallback callback, PushListener listener) throws RemoteException;

    void registerUser(PushCallback callback, String userName) throws RemoteException;

    void setConfig(PushCallback callback, PushConfig config) throws RemoteException;

    void unregisterUser(PushCallback callback) throws RemoteException;

    abstract class PushServiceAidlStub extends Binder implements PushServiceAidl {
        private static final String DESCRIPTOR = "com.torsazo.android.push.internal.IPushService";
        static final int TRANSACTION_ADD_LISTENER = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_REMOVE_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_REGISTER_USER = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_SET_CONFIG = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_UNREGISTER_USER = IBinder.FIRST_CALL_TRANSACTION + 4;

        public PushServiceAidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PushServiceAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PushServiceAidl) {
                return (PushServiceAidl) local;
            }
            return new PushServiceAidlProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_ADD_LISTENER || code > TRANSACTION_UNREGISTER_USER) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            PushCallback callback = PushCallback.PushCallbackStub.asInterface(data.readStrongBinder());
            switch (code) {
                case TRANSACTION_ADD_LISTENER:
                    addListener(callback, PushListener.PushListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_REMOVE_LISTENER:
                    removeListener(callback, PushListener.PushListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_REGISTER_USER:
                    registerUser(callback, data.readString());
                    break;
                case TRANSACTION_SET_CONFIG:
                    setConfig(callback, data.readInt() != 0 ? PushConfig.CREATOR.createFromParcel(data) : null);
                    break;
                default:
                    unregisterUser(callback);
                    break;
            }
            reply.writeNoException();
            return true;
        }

        static class PushServiceAidlProxy implements PushServiceAidl {
            private final IBinder remote;

            PushServiceAidlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void addListener(PushCallback callback, PushListener listener) throws RemoteException {
                Parcel data = start(callback);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_ADD_LISTENER, data);
            }

            @Override
            public void removeListener(PushCallback callback, PushListener listener) throws RemoteException {
                Parcel data = start(callback);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(TRANSACTION_REMOVE_LISTENER, data);
            }

            @Override
            public void registerUser(PushCallback callback, String userName) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(userName);
                send(TRANSACTION_REGISTER_USER, data);
            }

            @Override
            public void setConfig(PushCallback callback, PushConfig config) throws RemoteException {
                Parcel data = start(callback);
                if (config != null) {
                    data.writeInt(1);
                    config.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_SET_CONFIG, data);
            }

            @Override
            public void unregisterUser(PushCallback callback) throws RemoteException {
                send(TRANSACTION_UNREGISTER_USER, start(callback));
            }

            private Parcel start(PushCallback callback) {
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
