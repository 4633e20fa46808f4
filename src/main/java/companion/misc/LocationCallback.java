/*
 * Defines a Binder interface with one call, onStatusChanged, that carries a Status across
 * processes. The abstract stub receives transactions, checks the descriptor, unpacks the optional
 * Status and dispatches to the subclass's onStatusChanged. The nested proxy does the reverse: it
 * packs the Status into a parcel and sends it to a remote binder. asInterface chooses between the
 * two, so callers can work through LocationCallback without knowing which side they hold. Both
 * sides must agree on the descriptor string, on transaction code 1 and on the layout of a null
 * flag followed by the parcelable.
 */
package companion.misc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public interface LocationCallback extends IInterface {
    /**
     * The Status may be null: the proxy writes a zero flag for null, and the stub turns that flag
     * back into a null argument.
     */
    public void onStatusChanged(Status status) throws RemoteException;

    static abstract class LocationCallbackStub extends Binder implements LocationCallback {

        public LocationCallbackStub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return the stub itself instead of a proxy.
            attachInterface(this, "com.torsazo.android.location.internal.ILocationCallback");
        }

        /**
         * Returns null for a null binder and the local object when queryLocalInterface yields a
         * LocationCallback. Any other binder is wrapped in a LocationCallbackProxy, whose calls
         * become transactions.
         */
        public static LocationCallback asInterface(IBinder obj) {
            LocationCallback result;
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.torsazo.android.location.internal.ILocationCallback");
                if (iInterface != null && iInterface instanceof LocationCallback) {
                    result = (LocationCallback) iInterface;
                } else {
                    result = new LocationCallbackStub.LocationCallbackProxy(obj);
                }
            }

            return result;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                // This code reads nothing from data and answers only with the descriptor string.
                case 1598968902:
                    reply.writeString("com.torsazo.android.location.internal.ILocationCallback");
                    return true;
                case 1:
                    // enforceInterface fails the call if the token written by the proxy names a
                    // different interface.
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationCallback");
                    // An int flag comes before the payload: zero means the caller passed null, and
                    // any other value means a Status parcel follows.
                    Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
                    onStatusChanged(status);
                    // Writing no exception lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than these fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flag);
            }
        }

        static class LocationCallbackProxy implements LocationCallback {

            private IBinder remote;

            LocationCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onStatusChanged(Status status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationCallback");
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Code 1 must match the stub's case. Flag 0 makes the call synchronous, so it
                    // waits for the reply parcel.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows on this side any exception that the remote stub wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }
        }

    }
}
