package companion.misc;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Result;

/**
 * A call of the location API: TorsazoApiClient.setResult runs it on the LocationApiClient that
 * LocationServices.api connected.
 */
public abstract class ConnectionResultCallback extends ApiCall.BaseApiCall<Result, Api.Connection> {
    protected ConnectionResultCallback() {
        super(LocationServices.api);
    }
}
