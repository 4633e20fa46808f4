package com.torsazo.wear.stats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The transfer statistics service: bytes sent to and received from the watch, counted under a
 * name (a package, or the payload name of a command).
 */
public interface IMmsStats extends IInterface {

    void noteSend(String packageName, long bytes) throws RemoteException;

    void noteReceive(String packageName, long bytes) throws RemoteException;

    /** Sent plus received bytes per name. */
    Map<String, Long> getStats() throws RemoteException;

    abstract class Stub extends Binder implements IMmsStats {
        private static final String DESCRIPTOR = "com.torsazo.wear.stats.IMmsStats";
        static final int TRANSACTION_noteSend = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_noteReceive = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getStats = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object itself when it lives in this process, otherwise a proxy to it. */
        public static IMmsStats asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMmsStats) {
                return (IMmsStats) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_noteSend:
                case TRANSACTION_noteReceive: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    long bytes = data.readLong();
                    if (code == TRANSACTION_noteSend) {
                        noteSend(name, bytes);
                    } else {
                        noteReceive(name, bytes);
                    }
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStats: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, Long> stats = getStats();
                    reply.writeNoException();
                    reply.writeInt(stats.size());
                    for (Map.Entry<String, Long> entry : stats.entrySet()) {
                        reply.writeString(entry.getKey());
                        reply.writeLong(entry.getValue());
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMmsStats {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void noteSend(String packageName, long bytes) throws RemoteException {
                note(TRANSACTION_noteSend, packageName, bytes);
            }

            @Override
            public void noteReceive(String packageName, long bytes) throws RemoteException {
                note(TRANSACTION_noteReceive, packageName, bytes);
            }

            private void note(int code, String packageName, long bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeLong(bytes);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map<String, Long> getStats() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStats, data, reply, 0);
                    reply.readException();
                    int count = reply.readInt();
                    Map<String, Long> stats = new HashMap<>();
                    for (int i = 0; i < count; i++) {
                        stats.put(reply.readString(), reply.readLong());
                    }
                    return stats;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
