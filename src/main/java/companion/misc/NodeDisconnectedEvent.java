package companion.misc;

import android.content.Intent;

import com.torsazo.android.wearable.internal.NodeHolder;

/** The peer disconnected. */
public class NodeDisconnectedEvent extends NodeEvent {
    public NodeDisconnectedEvent(NodeHolder node, Intent intent) {
        super(node, intent);
    }
}
