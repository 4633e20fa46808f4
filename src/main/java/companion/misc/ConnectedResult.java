package companion.misc;

/** The node API under the name some callers use (ConnectedResult.NodeListener is NodeApi.NodeListener). */
public interface ConnectedResult extends NodeApi {
}
