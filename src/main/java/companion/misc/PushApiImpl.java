package companion.misc;

import android.os.RemoteException;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;

/**
 * PushServices.pushApi: each call runs on the client's push connection and answers the Status the
 * push service gives its callback.
 */
public class PushApiImpl implements PushApi {
    @Override
    public PendingResult<Status> configure(TorsazoApiClient client, final PushConfig pushConfig) {
        return client.setResult(new PushCall() {
            @Override
            protected void execute(PushApiClient connection) throws RemoteException {
                connection.getService().setConfig(callback(), pushConfig);
            }
        });
    }

    @Override
    public PendingResult<Status> bindAlias(TorsazoApiClient apiClient, final String alias) {
        return apiClient.setResult(new PushCall() {
            @Override
            protected void execute(PushApiClient connection) throws RemoteException {
                connection.getService().registerUser(callback(), alias);
            }
        });
    }

    private abstract static class PushCall extends ApiCall.BaseApiCall<Status, PushApiClient> {
        PushCall() {
            super(PushServices.api);
        }

        @Override
        protected Status createResult(Status status) {
            return status;
        }

        PushCallback callback() {
            return new PushCallback.PushCallbackStub() {
                @Override
                public void onResult(Status status) {
                    setResult(status != null ? status : Status.ST_INTERNAL_ERROR);
                }
            };
        }
    }
}
