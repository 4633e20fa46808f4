package companion.misc;

/**
 * A second outer name for ApiCall: BaseImplementation.BaseApiCall is ApiCall.BaseApiCall.
 */
public class BaseImplementation extends ApiCall {
    private BaseImplementation() {
    }
}
