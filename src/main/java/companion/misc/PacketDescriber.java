/*
 * Gives a short label for a command in logs, taken from the first populated part in a fixed order:
 * message path, data item description, asset id prefixed set-, fetch- or ack-, then "sync",
 * "conn", else "unknown".
 */
package companion.misc;

public class PacketDescriber {
    public static String describe(MessageProto.Command command) {
        String desc = "unknown";
        // A command with several parts is described by the earliest one in this chain.
        if (command.messageData != null) {
            desc = command.messageData.getPath();
        } else if (command.dataItem != null) {
            desc = command.dataItem.getDescription();
        } else if (command.setAsset != null) {
            desc = "set-" + command.setAsset.getId();
        } else if (command.fetchAsset != null) {
            desc = "fetch-" + command.fetchAsset.getId();
        } else if (command.ackAsset != null) {
            desc = "ack-" + command.ackAsset.getId();
        } else if (command.syncStart != null) {
            desc = "sync";
        } else if (command.nodeInfo != null) {
            desc = "conn";
        }
        return desc;
    }

}
