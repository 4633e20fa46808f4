package companion.misc;

/**
 * The node API under the name some callers use (ConnectedResult.NodeListener is
 * NodeApi.NodeListener), with the node result types they read.
 */
public interface ConnectedResult extends NodeApi {

    interface Result extends NodeApi.NodeList {
    }

    interface Data extends NodeApi.NodeList {
    }

    interface NodesResult extends NodeApi.NodeList {
    }

    interface NodeResult extends NodeApi.NodeList {
    }

    interface LocalNodeResult extends NodeApi.NodeList {
    }

    /** The one answer of both node calls, under every type the callers read it as. */
    interface Nodes extends Result, Data, NodesResult, NodeResult, LocalNodeResult,
            NodeApi.ConnectedResult, NodeApi.GetConnectedNodesResult {
    }
}
