/*
 * Tracks the local node and peer nodes keyed by Bluetooth address, and exchanges node info with
 * the peer. sendLocalNodeInfo sends the local id and name; onPacket handles the peer's info by
 * updating the entry for the current peer address, saving name and id in shared preferences, and
 * releasing anyone blocked in waitForNode. init must come before getInstance, and setLocalNodeId
 * before sendLocalNodeInfo, since localNode starts null. The saved ids later feed putNode and
 * resolveNodeId.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.internal.NodeHolder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NodeService implements PacketListener {
    private static NodeService instance;

    private Context context;

    private Node localNode;

    /**
     * Peer entries keyed by Bluetooth address; every access locks on the map itself.
     */
    private final Map<String, NodeEntry> nodes = new HashMap<>();

    /**
     * Released by the next peer node info; waitForNode and onPacket swap in fresh latches.
     * Volatile so waitForNode reads the current latch without holding the lock.
     */
    private volatile CountDownLatch nodeLatch = new CountDownLatch(1);

    /**
     * Set when a wait timed out with its latch still closed, telling onPacket to arm a new latch
     * after releasing that one.
     */
    private boolean waiting = false;

    public static void init(Context context) {
        instance = new NodeService();
        instance.context = context;
    }

    public void setLocalNodeId(String nodeId) {
        this.localNode = createLocalNode(nodeId);
    }

    public static void clear() {
        instance = null;
    }

    public static NodeService getInstance() {
        return instance;
    }

    @Override
    public void onPacket(MessageProto.Command command) {
        if (command.nodeInfo != null) {
            MessageProto.NodeInfo nodeInfo = command.nodeInfo;
            String nodeId = nodeInfo.getNodeId();
            String peerNodeName = nodeInfo.getNodeName();
            // The address comes from the channel, not the packet, so the info is credited to
            // whichever peer the channel is connected to now.
            String btAddr = ChannelHandler.getInstance().getPeerAddress();
            Logger.info("NodeService",
                    "Peer node info received, nodeId: %s, peerNodeName: %s, btAddr: %s",
                    nodeId, peerNodeName, btAddr);
            // With no id or no address nothing is stored and waiters stay blocked.
            if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(btAddr)) {
                return;
            }

            synchronized (nodes) {
                NodeEntry node = nodes.get(btAddr);
                if (node != null) {
                    // Only an existing entry is updated; a peer not yet added by putNode is only
                    // saved in preferences here.
                    if (!node.id.equals(nodeId)) {
                        Logger.info("NodeService", "Update the node id from %s to %s", node.id, nodeId);
                        node.id = nodeId;
                    }
                }
            }
            // Mode 0 is MODE_PRIVATE; keys are the address plus "_name" and "_id", read back by
            // getNodeName and getNodeId.
            SharedPreferences pref = context.getSharedPreferences("wearable_node_list", 0);
            pref.edit()
                    .putString(btAddr + "_name", peerNodeName)
                    .putString(btAddr + "_id", nodeId)
                    .apply();
            ChannelHandler.getInstance().updatePeerId(nodeId);
            // If the last wait timed out, a new latch is armed now so the next waitForNode blocks
            // for fresh info; otherwise the released latch stays, so a later waitForNode returns
            // at once for info that came before it and then arms a new latch itself.
            synchronized (this) {
                nodeLatch.countDown();
                if (waiting) {
                    nodeLatch = new CountDownLatch(1);
                    waiting = false;
                }
            }
        }
    }

    @Nullable
    public static Node getLocalNode() {
        NodeService instance = getInstance();
        if (instance != null) {
            return instance.localNode;
        }

        return null;
    }

    @Nullable
    public static String getLocalNodeId() {
        Node node = getLocalNode();
        if (node != null) {
            return node.getId();
        }
        return null;
    }

    public List<Node> getNodes() {
        List<Node> nodeList = new ArrayList<>();
        synchronized (nodes) {
            for (NodeEntry node : nodes.values()) {
                nodeList.add(new NodeHolder(node.id, node.name, node.nearby));
            }
        }
        return nodeList;
    }

    public void putNode(NodeHolder node, String btAddr) {
        synchronized (nodes) {
            String nodeId = getNodeId(btAddr);
            NodeEntry entry;
            // An id saved from earlier node info replaces the incoming node's id, so a peer keeps
            // the id it announced; an empty saved id leaves the node's own id.
            if (!node.getId().equals(nodeId) && !TextUtils.isEmpty(nodeId)) {
                node.updateNodeId(nodeId);
            }
            entry = new NodeEntry(node.getId(), node.getDisplayName(), node.isNearby(), btAddr);
            nodes.put(btAddr, entry);
        }
    }

    public void removeNode(String btAddr) {
        synchronized (nodes) {
            nodes.remove(btAddr);
        }
    }

    public String getNodeName(String btAddr) {
        SharedPreferences pref = context.getSharedPreferences("wearable_node_list", 0);
        // An unknown address yields an empty string, as does getNodeId.
        return pref.getString(btAddr + "_name", "");
    }

    public String getNodeId(String btAddr) {
        SharedPreferences pref = context.getSharedPreferences("wearable_node_list", 0);
        return pref.getString(btAddr + "_id", "");
    }

    /**
     * Prefers the id saved from the peer's own node info and falls back to NodeIdResolver only
     * when none is saved.
     */
    public String resolveNodeId(String btAddr) {
        String nodeId = getNodeId(btAddr);
        if (TextUtils.isEmpty(nodeId)) {
            nodeId = deriveNodeId(btAddr);
        }

        return nodeId;
    }

    private String deriveNodeId(String btAddr) {
        return NodeIdResolver.resolve(btAddr);
    }

    /**
     * Blocks up to timeoutMs for peer node info. A timed-out wait whose latch is still closed sets
     * waiting so onPacket arms the next latch; otherwise a new latch is armed here unless onPacket
     * already replaced it. Interruption only logs.
     */
    public void waitForNode(int timeoutMs) {
        Logger.info("NodeService", "waitToReceiveNode(%d)", timeoutMs);
        try {
            CountDownLatch latch = nodeLatch;
            boolean received = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            synchronized (this) {
                // A latch released between the timeout and taking this lock counts as received.
                waiting = !received && latch.getCount() > 0;
                if (waiting) {
                    Logger.warn("NodeService", "waitToReceiveNode timeout: " + timeoutMs);
                } else {
                    if (nodeLatch == latch) {
                        nodeLatch = new CountDownLatch(1);
                    }
                    waiting = false;
                }
            }
        } catch (InterruptedException e) {
            Logger.info("NodeService", "waitToReceiveNode interrupted", e);
        }
    }

    public void sendLocalNodeInfo() {
        // localNode comes from setLocalNodeId; an empty id stops the send.
        String nodeId = localNode.getId();
        if (TextUtils.isEmpty(nodeId)) {
            Logger.error("NodeService", "Can not send local node info!");
            return;
        }
        Logger.debug("NodeService", "Send connectRequest " + nodeId + " " + localNode.getDisplayName());
        MessageProto.NodeInfo nodeInfo = new MessageProto.NodeInfo()
                .setNodeId(nodeId)
                .setNodeName(localNode.getDisplayName())
                .setAddress(nodeId);
        MessageProto.Command command = new MessageProto.Command();
        command.nodeInfo = nodeInfo;
        command.setType(1);
        MultiQueueWriter.getInstance(context).sendMessage(command);
    }

    @NonNull
    private static Node createLocalNode(final String nodeId) {
        return new Node() {
            @Override
            public String getId() {
                return nodeId;
            }

            @Override
            public String getDisplayName() {
                // The name is read from the Bluetooth adapter on each call, so it follows renames;
                // null becomes an empty string.
                String name = ChannelHandler.getBluetoothAdapter().getName();
                return name == null ? "" : name;
            }

            @Override
            public boolean isNearby() {
                return true;
            }
        };
    }

    public void dump(PrintWriter pw) {
        // Prints a snapshot from getNodes, copied under the map lock.
        List<Node> nodes = getNodes();
        pw.println("Connected nodes: " + nodes.size());
        for (Node node : nodes) {
            pw.println("connected node: " + node);
        }
    }
}
