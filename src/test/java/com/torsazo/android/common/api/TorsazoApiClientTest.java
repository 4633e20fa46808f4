package com.torsazo.android.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.torsazo.android.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import companion.misc.ApiCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorsazoApiClientTest {

    /** Stands for a service connection: it reports on the client looper, as a bound service does. */
    static class TestConnection implements Api.Connection {
        final Handler handler;
        final TorsazoApiClient.ConnectionCallbacks callbacks;
        final TorsazoApiClient.OnConnectionFailedListener failedListener;
        final boolean bindable;
        boolean connected;

        TestConnection(Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener failedListener, boolean bindable) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
            this.failedListener = failedListener;
            this.bindable = bindable;
        }

        @Override
        public void connect() {
            handler.post(() -> {
                if (bindable) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(new Status(13)));
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }

    static Api testApi(final boolean bindable, final List<TestConnection> made) {
        return new Api(new Api.Builder<TestConnection>() {
            @Override
            public int getPriority() {
                return 1;
            }

            @Override
            public TestConnection build(Context context, Looper looper,
                    TorsazoApiClient.ConnectionCallbacks callbacks,
                    TorsazoApiClient.OnConnectionFailedListener failedListener) {
                TestConnection connection = new TestConnection(looper, callbacks, failedListener, bindable);
                made.add(connection);
                return connection;
            }
        }, new Api.Key<TestConnection>("Test.API"));
    }

    static class TestResult implements Result {
        final Status status;
        final TestConnection servedBy;

        TestResult(Status status, TestConnection servedBy) {
            this.status = status;
            this.servedBy = servedBy;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    /** Answers from its connection, or never when silent. */
    static class TestCall extends ApiCall.BaseApiCall<TestResult, TestConnection> {
        final boolean silent;

        TestCall(Api api, boolean silent) {
            super(api);
            this.silent = silent;
        }

        @Override
        protected TestResult createResult(Status status) {
            return new TestResult(status, null);
        }

        @Override
        protected void execute(TestConnection connection) {
            if (!silent) {
                setResult(new TestResult(Status.ST_SUCCESS, connection));
            }
        }
    }

    static class Recorder implements TorsazoApiClient.ConnectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener {
        final List<Looper> connectedOn = new ArrayList<>();
        final List<ConnectionResult> failures = new ArrayList<>();

        @Override
        public void onConnected(Bundle connectionHint) {
            assertNull(connectionHint);
            connectedOn.add(Looper.myLooper());
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            failures.add(result);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final List<TestConnection> made = new ArrayList<>();

    private TorsazoApiClient client(Api... apis) {
        TorsazoApiClient.Builder builder = new TorsazoApiClient.Builder(context)
                .addConnectionCallbacks(recorder).addOnConnectionFailedListener(recorder);
        for (Api api : apis) {
            builder.addApi(api);
        }
        return builder.build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsItsApiAndAnswersCallsOnItsLooper() {
        Api api = testApi(true, made);
        TorsazoApiClient client = client(api);
        client.connect();
        assertTrue(client.isConnecting());
        idle();
        assertTrue(client.isConnected());
        assertEquals(1, recorder.connectedOn.size());
        assertSame(client.getLooper(), recorder.connectedOn.get(0));

        TestCall call = client.setResult(new TestCall(api, false));
        assertSame(made.get(0), call.await().servedBy);

        final List<Looper> answeredOn = new ArrayList<>();
        call.setResultCallback(result -> answeredOn.add(Looper.myLooper()));
        assertTrue(answeredOn.isEmpty());
        idle();
        assertEquals(1, answeredOn.size());
        assertSame(client.getLooper(), answeredOn.get(0));
    }

    @Test
    public void awaitThatRunsOutAnswersTimeout() {
        Api api = testApi(true, made);
        TorsazoApiClient client = client(api);
        client.connect();
        idle();
        TestResult result = client.setResult(new TestCall(api, true)).await(20, TimeUnit.MILLISECONDS);
        assertEquals(Status.ST_TIMEOUT.getStatusCode(), result.getStatus().getStatusCode());
        assertFalse(result.getStatus().isSuccess());
    }

    @Test
    public void failedApiIsReportedWhileTheOtherConnects() {
        Api good = testApi(true, made);
        Api bad = testApi(false, made);
        TorsazoApiClient client = client(good, bad);
        client.connect();
        idle();
        assertEquals(1, recorder.connectedOn.size());
        assertEquals(1, recorder.failures.size());
        assertEquals(13, recorder.failures.get(0).getStatus().getStatusCode());
        assertEquals(13, client.setResult(new TestCall(bad, false)).await().getStatus().getStatusCode());
        assertTrue(client.setResult(new TestCall(good, false)).await().getStatus().isSuccess());
    }

    @Test
    public void callMadeWhileConnectingRunsOnceConnected() {
        Api api = testApi(true, made);
        TorsazoApiClient client = client(api);
        client.connect();
        TestCall call = client.setResult(new TestCall(api, false));
        idle();
        assertSame(made.get(0), call.await().servedBy);
    }

    @Test
    public void disconnectThenConnectConnectsAgain() {
        Api api = testApi(true, made);
        TorsazoApiClient client = client(api);
        client.connect();
        idle();
        client.disconnect();
        assertFalse(made.get(0).isConnected());
        assertFalse(client.setResult(new TestCall(api, false)).await().getStatus().isSuccess());
        client.connect();
        idle();
        assertTrue(client.isConnected());
        assertEquals(2, recorder.connectedOn.size());
        assertSame(made.get(1), client.setResult(new TestCall(api, false)).await().servedBy);
    }

    @Test(expected = IllegalArgumentException.class)
    public void buildWithoutApiThrows() {
        new TorsazoApiClient.Builder(context).addConnectionCallbacks(recorder).build();
    }

    @Test
    public void statusSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        new Status(4001).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Status status = Status.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(4001, status.getStatusCode());
        assertFalse(status.isSuccess());
    }
}
