/*
 * Binder contract with a single track(action, propertiesJson) call. Stub is the service side: it
 * unpacks incoming transactions and calls track on itself. Proxy is the client side: it writes the
 * two strings into a parcel and sends them through the remote binder, and asInterface picks
 * between the two.
 */
package com.torsazo.log.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILogService extends IInterface {

  void track(String action, String propertiesJson) throws RemoteException;

  abstract class Stub extends Binder implements ILogService {
    private static final String DESCRIPTOR = "com.torsazo.log.ipc.ILogService";
    static final int TRANSACTION_track = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the stub itself when the binder lives in this process, because queryLocalInterface
     * finds the descriptor attached in the constructor, so calls skip parceling; any other binder
     * is wrapped in a Proxy, and a null binder gives null.
     */
    public static ILogService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
        return (iInterface != null && iInterface instanceof ILogService) ? (ILogService) iInterface
            : new Proxy(obj);
      }
    }

    @Override public IBinder asBinder() {
      return this;
    }

    /**
     * Reads the strings in the same order Proxy writes them; enforceInterface rejects parcels
     * whose interface token is not this descriptor, and unknown codes fall through to Binder's
     * default handling.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_track:
          data.enforceInterface(DESCRIPTOR);
          this.track(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    static class Proxy implements ILogService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override public void track(String action, String propertiesJson) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(action);
          data.writeString(propertiesJson);
          // Flags 0 makes a two-way call that waits for the service; readException rethrows an
          // exception the service wrote into the reply, and both parcels are recycled even when
          // the call throws.
          mRemote.transact(TRANSACTION_track, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
