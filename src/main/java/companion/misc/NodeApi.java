package companion.misc;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

import java.util.List;

/** The node API of the data layer. */
public interface NodeApi {

    /** The connected nodes (the watch, nearby over Bluetooth) and, as getNode(), the local node. */
    PendingResult<companion.misc.ConnectedResult.Nodes> getConnectedNodes(TorsazoApiClient client);

    /** The same answer as getConnectedNodes: getNode() is the local node. */
    PendingResult<companion.misc.ConnectedResult.Nodes> getLocalNode(TorsazoApiClient client);

    /** The listener hears peer connects and disconnects, on the client's looper, until removed. */
    PendingResult<Status> addListener(TorsazoApiClient client, NodeListener listener);

    PendingResult<Status> removeListener(TorsazoApiClient client, NodeListener listener);

    default PendingResult<Status> addNodeListener(TorsazoApiClient client, NodeListener listener) {
        return addListener(client, listener);
    }

    /** Told when the peer connects or disconnects. */
    interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    /** What every node result answers. */
    interface NodeList extends Result {
        /** The connected nodes. */
        List<Node> getNodes();

        List<Node> getConnectedNodes();

        /** The local node. */
        Node getNode();
    }

    interface ConnectedResult extends NodeList {
    }

    interface GetConnectedNodesResult extends NodeList {
    }
}
