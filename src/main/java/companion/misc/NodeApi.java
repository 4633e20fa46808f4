package companion.misc;

/** The node API of the data layer. */
public interface NodeApi {

    /** Told when the peer connects or disconnects. */
    interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }
}
