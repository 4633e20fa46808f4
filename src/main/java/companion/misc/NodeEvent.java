package companion.misc;

import android.content.Intent;

import com.torsazo.android.wearable.internal.NodeHolder;

/** A peer connect or disconnect, and the intent that delivers it to an app. */
public abstract class NodeEvent {
    public final NodeHolder node;
    public final Intent intent;

    protected NodeEvent(NodeHolder node, Intent intent) {
        this.node = node;
        this.intent = intent;
    }
}
