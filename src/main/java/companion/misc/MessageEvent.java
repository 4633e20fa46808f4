package companion.misc;

/** A message that a node sent to a path. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();

    int getRequestId();

    default byte[] getBody() {
        return getData();
    }
}
