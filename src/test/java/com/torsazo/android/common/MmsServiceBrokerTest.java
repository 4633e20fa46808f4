package com.torsazo.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

import companion.misc.BrokerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmsServiceBrokerTest {

    /** Serves push the way PushServiceBroker does: code 0 and the package's stub. */
    static class PushOnlyBroker extends MmsServiceBroker {
        final Binder stub = new Binder();

        @Override
        public void brokerPushService(BrokerCallback callback, int version, String packageName)
                throws RemoteException {
            callback.onResult(0, stub, null);
        }
    }

    static class Answer extends BrokerCallback.Stub {
        int code = -1;
        IBinder binder;

        @Override
        public void onResult(int code, IBinder binder, Bundle extras) {
            this.code = code;
            this.binder = binder;
        }
    }

    @Test
    public void pushRequestThroughABinderProxyAnswersTheStub() throws RemoteException {
        final PushOnlyBroker broker = new PushOnlyBroker();
        // A binder with no local interface, as a client in another process holds it.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return broker.transact(code, data, reply, flags);
            }
        };
        MmsServiceBroker client = MmsServiceBroker.asInterface(remote);
        assertNotSame(broker, client);
        Answer answer = new Answer();
        client.brokerPushService(answer, 1, "com.torsazo.companion");
        assertEquals(0, answer.code);
        assertSame(broker.stub, answer.binder);
    }

    @Test
    public void unservedRequestAnswersAnError() throws RemoteException {
        PushOnlyBroker broker = new PushOnlyBroker();
        MmsServiceBroker client = MmsServiceBroker.asInterface(broker.asBinder());
        assertSame(broker, client);
        Answer answer = new Answer();
        client.brokerLocationService(answer, 1, "com.torsazo.companion");
        assertEquals(Status.ST_API_UNAVAILABLE.getStatusCode(), answer.code);
        assertNull(answer.binder);
    }
}
