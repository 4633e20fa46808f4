package companion.misc;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.push.PushApi;

/**
 * The push API: its Api (added to TorsazoClient) and pushApi, whose calls go to PushService.
 */
public final class PushServices {
    private static final Api.Builder<PushApiClient> builder = new Api.Builder<PushApiClient>() {
        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public PushApiClient build(Context context, Looper looper,
                TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener failedListener) {
            return new PushApiClient(context, callbacks, failedListener);
        }
    };

    public static final Api api = new Api(builder, new Api.Key<PushApiClient>("PushServices.API"));

    public static final PushApi pushApi = new PushApiImpl();

    private PushServices() {
    }
}
