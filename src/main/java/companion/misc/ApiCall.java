package companion.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds BaseApiCall, the call that TorsazoApiClient.setResult runs against the connection of its Api.
 */
public class ApiCall {
    protected ApiCall() {
    }

    /**
     * A call: execute runs it on the connection of its Api, and the subclass answers through
     * setResult. The first answer counts; later ones are dropped.
     */
    public abstract static class BaseApiCall<R extends Result, A extends Api.Connection>
            implements PendingResult<R> {
        private static final String TAG = "BaseApiCall";

        private final Api api;
        private final CountDownLatch answered = new CountDownLatch(1);
        private volatile Handler handler;
        private boolean done;
        private R result;
        private ResultCallback<? super R> callback;

        public BaseApiCall(Api api) {
            this.api = api;
        }

        protected abstract R createResult(Status status);

        protected abstract void execute(A connection) throws RemoteException;

        public void setResult(R result) {
            ResultCallback<? super R> pending;
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
                this.result = result;
                pending = callback;
                callback = null;
            }
            answered.countDown();
            if (pending != null) {
                deliver(pending, result);
            }
        }

        @Override
        public R await() {
            try {
                answered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(Status.ST_INTERNAL_ERROR);
            }
            return answer();
        }

        @Override
        public R await(long time, TimeUnit unit) {
            try {
                if (!answered.await(time, unit)) {
                    fail(Status.ST_TIMEOUT);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(Status.ST_INTERNAL_ERROR);
            }
            return answer();
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            R answer;
            synchronized (this) {
                if (!done) {
                    this.callback = callback;
                    return;
                }
                answer = result;
            }
            deliver(callback, answer);
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
            Handler target = handler;
            if (target == null) {
                target = new Handler(Looper.getMainLooper());
            }
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fail(Status.ST_TIMEOUT);
                }
            }, unit.toMillis(time));
        }

        Api getApi() {
            return api;
        }

        /**
         * Set by the client that runs the call: callbacks run on its looper.
         */
        void setHandler(Handler handler) {
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        void run(Api.Connection connection) {
            try {
                execute((A) connection);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "call on " + api + " failed", e);
                fail(Status.ST_INTERNAL_ERROR);
            }
        }

        void fail(Status status) {
            setResult(createResult(status));
        }

        private synchronized R answer() {
            return result;
        }

        private void deliver(final ResultCallback<? super R> callback, final R answer) {
            Handler target = handler;
            if (target == null) {
                target = new Handler(Looper.getMainLooper());
            }
            target.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(answer);
                }
            });
        }
    }
}
