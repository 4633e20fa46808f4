package companion.misc;

import android.content.Intent;

import com.torsazo.android.wearable.internal.NodeHolder;

/** The peer connected. */
public class NodeConnectedEvent extends NodeEvent {
    public NodeConnectedEvent(NodeHolder node, Intent intent) {
        super(node, intent);
    }
}
