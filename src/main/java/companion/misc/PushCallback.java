/*
 * Binder interface that carries one Status result across processes, with the usual stub and proxy
 * pair. The proxy writes the interface token, a presence flag and the parcelled Status, sends
 * transaction 1, and rethrows any exception recorded in the reply. The stub's onTransact reads the
 * same layout in the same order and passes the Status to onResult. asInterface returns the local
 * object when the binder belongs to this process and otherwise wraps the binder in the proxy.
 */
package companion.misc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public interface PushCallback extends IInterface {
    /**
     * status may be null when the sender passed null.
     */
    void onResult(Status status) throws RemoteException;

    abstract class PushCallbackStub extends Binder implements PushCallback {
        static class PushCallbackProxy implements PushCallback {

            private IBinder remote;

            PushCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(Status status)
                    throws RemoteException {
                // The first parcel carries the request and the second receives the reply; both are
                // recycled in finally even if transact throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.torsazo.android.push.internal.IPushCallback");
                    if (status != null) {
                        // The 1 or 0 flag tells the receiver whether a Status follows, and it must
                        // stay in the order the stub reads it.
                        obtain.writeInt(1);
                        status.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flags 0 make this a synchronous call that waits for the reply.
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows an exception the remote side wrote; a normal call finds the
                    // writeNoException marker and returns.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public PushCallbackStub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for callers in the same process.
            attachInterface(this, "com.torsazo.android.push.internal.IPushCallback");
        }

        public static PushCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface =
                    binder.queryLocalInterface("com.torsazo.android.push.internal.IPushCallback");
            // A non-null match means the binder is local, so the object is called directly without
            // parcelling.
            if (queryLocalInterface != null && (queryLocalInterface instanceof PushCallback)) {
                return (PushCallback) queryLocalInterface;
            }
            return new PushCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            Status status;
            switch (code) {
                // Answers the descriptor query that Binder sends to identify the interface.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.torsazo.android.push.internal.IPushCallback");
                    return true;
                case 1:
                    // Checks the token the proxy wrote and throws when the descriptor differs.
                    data.enforceInterface("com.torsazo.android.push.internal.IPushCallback");
                    if (data.readInt() != 0) {
                        status = Status.CREATOR.createFromParcel(data);
                    } else {
                        status = null;
                    }
                    onResult(status);
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than 1 and the interface query go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
