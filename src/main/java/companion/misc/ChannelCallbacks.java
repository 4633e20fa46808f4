package companion.misc;

import com.torsazo.android.node.Channel;

/**
 * Combines both channel callback interfaces.
 */
public interface ChannelCallbacks extends Channel.StateChangeListener, Channel.ReadListener {
}
