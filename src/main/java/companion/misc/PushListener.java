/*
 * Binder interface that carries one push message string from a remote sender to a listener. The
 * proxy writes the interface token and the string, then sends transaction 1 and waits for the
 * reply. The stub checks the token, reads the string and passes it to onPushMessage. asInterface
 * hands back the local object when the binder is in this process and otherwise wraps it in the
 * proxy.
 */
package companion.misc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushListener extends IInterface {
    void onPushMessage(String message) throws RemoteException;

    abstract class PushListenerStub extends Binder implements PushListener {
        static class PushListenerProxy implements PushListener {

            private IBinder remote;

            PushListenerProxy(IBinder remoteBinder) {
                this.remote = remoteBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPushMessage(String message) throws RemoteException {
                // The first parcel is the request and the second is the reply; finally recycles
                // both whatever transact does.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.torsazo.android.push.internal.IPushListener");
                    // writeString accepts null, and the stub's readString returns it as null.
                    obtain.writeString(message);
                    // Flags 0 block until the remote onPushMessage has returned or thrown.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public PushListenerStub() {
            // Lets queryLocalInterface in asInterface return this object for callers in the same
            // process.
            attachInterface(this, "com.torsazo.android.push.internal.IPushListener");
        }

        public static PushListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface =
                    binder.queryLocalInterface("com.torsazo.android.push.internal.IPushListener");
            // Same-process binders are used directly, without a proxy.
            if (queryLocalInterface != null && (queryLocalInterface instanceof PushListener)) {
                return (PushListener) queryLocalInterface;
            }
            return new PushListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.torsazo.android.push.internal.IPushListener");
                    // Reads the string in the order the proxy wrote it, after the token check.
                    onPushMessage(data.readString());
                    reply.writeNoException();
                    return true;
                // Reports the descriptor when Binder asks which interface this object implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.torsazo.android.push.internal.IPushListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
