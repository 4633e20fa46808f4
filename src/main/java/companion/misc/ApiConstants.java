package companion.misc;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.search.OneboxRequest;

/**
 * The search API: its Api (added to TorsazoClient) and searchService, which runs OneboxRequests
 * on the bound SearchService.
 */
public final class ApiConstants {
    private static final Api.Builder<ApiResultType> builder = new Api.Builder<ApiResultType>() {
        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public ApiResultType build(Context context, Looper looper,
                TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener failedListener) {
            return new ApiResultType(context, callbacks, failedListener);
        }
    };

    /**
     * The Api that calls are bound to (ResultCallback2 passes it to the base call, which takes an
     * Api); its key names the connection type ApiResultType.
     */
    public static final Api API = new Api(builder, new Api.Key<ApiResultType>("SearchServices.API"));

    /** The name TorsazoClient adds: the same Api, so calls find the connection the client made. */
    public static final Api api = API;

    public static final SearchApi searchService = new SearchApi();

    private ApiConstants() {
    }

    public static final class SearchApi {
        private SearchApi() {
        }

        /**
         * Runs the request on the client's search connection; the result's content holds the
         * entries found, or a failed status when the service or its server cannot answer.
         */
        public PendingResult<SearchResults.SearchResult> query(TorsazoApiClient client,
                final OneboxRequest request) {
            return client.setResult(new ResultCallback2<SearchResults.SearchResult>() {
                @Override
                protected SearchResults.SearchResult createResult(Status status) {
                    return new SearchResults.SearchResult(status, null, null);
                }

                @Override
                protected void execute(ApiResultType connection) throws RemoteException {
                    connection.query(request, this);
                }
            });
        }
    }
}
