/*
 * Base for API calls; the constructor passes ApiConstants.API to the superclass.
 */
package companion.misc;

import com.torsazo.android.common.api.Result;

public abstract class ResultCallback2<R extends Result> extends BaseImplementation.BaseApiCall<R, ApiResultType> {
    protected ResultCallback2() {
        super(ApiConstants.API);
    }
}
