/*
 * Binder interface with one call, onLocationChanged, that passes an android Location between
 * processes. The abstract stub accepts transaction code 1, verifies the descriptor, rebuilds the
 * optional Location from the parcel and hands it to the subclass. The nested proxy packs a
 * Location, sends it to a remote binder and waits for the reply. asInterface picks the local
 * object or a proxy for a given binder. Proxy and stub share the descriptor, the code and the
 * flag-then-Location layout, so a change to one side must be mirrored on the other.
 */
package companion.misc;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocationListener2 extends IInterface {

    /**
     * location can be null; it travels as a zero flag and arrives as a null argument.
     */
    public void onLocationChanged(Location location) throws RemoteException;

    public static abstract class LocationListenerStub extends Binder implements LocationListener2 {

        /**
         * A null binder gives null, and a binder whose queryLocalInterface returns a
         * LocationListener2 is used directly. Any other binder is wrapped in a
         * LocationListenerProxy.
         */
        public static LocationListener2 asInterface(IBinder obj) {
            LocationListener2 result;
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.torsazo.android.location.internal.ILocationListener");
                if (iInterface != null && iInterface instanceof LocationListener2) {
                    result = (LocationListener2) iInterface;
                } else {
                    result = new LocationListenerStub.LocationListenerProxy(obj);
                }
            }

            return result;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                // Answered with the descriptor alone, without reading the incoming parcel.
                case 1598968902:
                    reply.writeString("com.torsazo.android.location.internal.ILocationListener");
                    return true;
                case 1:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationListener");
                    // A non-zero flag means a Location parcel follows; zero means null was sent.
                    Location location = data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null;
                    this.onLocationChanged(location);
                    // Lets the proxy's readException complete without throwing.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flag);
            }
        }

        static class LocationListenerProxy implements LocationListener2 {

            private IBinder remote;

            LocationListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onLocationChanged(Location location) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationListener");
                    if (location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Code 1 matches the stub's dispatch case, and flag 0 blocks until the remote
                    // side replies.
                    this.remote.transact(1, data, reply, 0);
                    // Raises here any exception recorded by the remote onTransact.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, whether or not
                    // the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
